package app.tunnel2;

/**
 * Immutable per-SR monitor sample holding group and SR ids, round-trip time in microseconds, a
 * loss percentage and an RTT sample count; every field takes part in equality and hashing.
 */
public final class SrSeriesSrmon {
    public final int groupId;
    public final int srId;
    public final int rttUs;
    public final int lossPct;
    public final long rttSampleCnt;

    public SrSeriesSrmon(int groupId, int srId, int rttUs, int lossPct, long rttSampleCnt) {
        this.groupId = groupId;
        this.srId = srId;
        this.rttUs = rttUs;
        this.lossPct = lossPct;
        this.rttSampleCnt = rttSampleCnt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SrSeriesSrmon)) {
            return false;
        }
        SrSeriesSrmon srSeriesSrmon = (SrSeriesSrmon) obj;
        return this.groupId == srSeriesSrmon.groupId && this.srId == srSeriesSrmon.srId && this.rttUs == srSeriesSrmon.rttUs && this.lossPct == srSeriesSrmon.lossPct && this.rttSampleCnt == srSeriesSrmon.rttSampleCnt;
    }

    @Override
    public final int hashCode() {
        // Multiplies by 31 after each int field and adds the long hash last; for (1, 2, 3, 4, 5)
        // the running value goes 31, 1023, 31806, 986110, and the result is 986110 + 5 = 986115.
        int result = Integer.hashCode(this.groupId) * 31;
        result = (result + Integer.hashCode(this.srId)) * 31;
        result = (result + Integer.hashCode(this.rttUs)) * 31;
        result = (result + Integer.hashCode(this.lossPct)) * 31;
        return Long.hashCode(this.rttSampleCnt) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SrSeriesSrmon(groupId=");
        sb.append(this.groupId);
        sb.append(", srId=");
        sb.append(this.srId);
        sb.append(", rttUs=");
        // rttUs and rttSampleCnt are printed unsigned.
        sb.append(Integer.toUnsignedString(this.rttUs));
        sb.append(", lossPct=");
        sb.append(this.lossPct);
        sb.append(", rttSampleCnt=");
        sb.append(Long.toUnsignedString(this.rttSampleCnt));
        sb.append(")");
        return sb.toString();
    }
}
