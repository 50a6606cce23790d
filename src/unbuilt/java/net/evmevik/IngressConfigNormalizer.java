/*
 * Cleans up a list of SR groups and reports every problem as a ConfigIssue, returning the kept
 * groups and the issues together as a Pair. Before any group is processed, a first pass counts
 * each entry id across all groups. Each group then goes through four steps in order: precheck
 * (drop if empty, cap at five entries), per-entry repair (MTU, cipher, keepalive), local SR id
 * assignment, and validation that rejects bad entries and remaps the primary index. A group whose
 * entries are all rejected is dropped. allocateSrId supplies fallback ids from a process-wide
 * counter. It avoids ids already given out in this call and ids that some entry will keep.
 */
package net.evmevik;

import base.Hop;
import base.Pair;

import collections.CollectionExtensions;
import collections.IndexErrors;
import collections.IterableExtensions;

import numbers.Radix;

import runtime.Intrinsics;

import strings.StringParsing;
import strings.StringSplit;

import text.emoji.ResultKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class IngressConfigNormalizer {
    /**
     * Shared by every call in the process and never reset, so fallback ids keep rising from one
     * normalization to the next.
     */
    public static final AtomicInteger srIdCounter = new AtomicInteger(0);

    /**
     * Keeps incrementing the shared counter until it reaches a value found in neither set, then
     * records it in usedLocal. For example, with the counter at 4 and 5 already used, it tries 5,
     * rejects it, and returns 6. A result of 0, reached after the counter wraps around, is
     * skipped, so the returned id is never 0.
     */
    public static int allocateSrId(LinkedHashSet usedLocal, LinkedHashSet singleSet) {
        int next;
        do {
            next = srIdCounter.incrementAndGet();
            if (next == 0) {
                next = srIdCounter.incrementAndGet();
            }
        } while (usedLocal.contains(new Hop(next)) || singleSet.contains(new Hop(next)));

        usedLocal.add(new Hop(next));
        return next;
    }

    /**
     * Validates the groups, trims and repairs their entries and assigns local SR ids.
     * Returns the kept groups together with the issues found on the way.
     */
    public static Pair normalizeSrs(ArrayList groups) {
        ArrayList issues = new ArrayList<>();
        // Maps each group id to the index of the first group that carried it, so later duplicates
        // can be reported with both positions.
        LinkedHashMap firstIndexById = new LinkedHashMap<>();
        // Holds the SR ids already assigned during this call, across all groups.
        LinkedHashSet usedSrIds = new LinkedHashSet<>();
        // Holds the positive entry ids that occur exactly once overall, so fallback allocation
        // never takes an id that a later entry will keep.
        LinkedHashSet uniqueSrIds = new LinkedHashSet<>();
        // Counts every entry id over all groups, including zero and negative ids; the result feeds
        // uniqueSrIds.
        LinkedHashMap srIdCounts = new LinkedHashMap<>();
        Iterator groupIterator = groups.iterator();
        while (groupIterator.hasNext()) {
            for (SrEntry entry : (List<SrEntry>) ((SrGroup) groupIterator.next()).entries) {
                Integer id = entry.id;
                Integer count = (Integer) srIdCounts.get(entry.id);
                srIdCounts.put(id, (count != null ? count.intValue() : 0) + 1);
            }
        }
        // ids that occur exactly once over all groups are reserved for their entry
        for (Map.Entry countEntry : (Set<Map.Entry>) srIdCounts.entrySet()) {
            int id = ((Number) countEntry.getKey()).intValue();
            if (((Number) countEntry.getValue()).intValue() == 1) {
                Hop hop;
                // Ids of zero or below are never reserved, because such entries always get a
                // fallback id.
                if (id <= 0) {
                    hop = null;
                } else {
                    hop = new Hop(id);
                }
                if (hop != null) {
                    uniqueSrIds.add(new Hop(hop.value));
                }
            }
        }
        ArrayList normalized = new ArrayList<>();
        Iterator groupIterator2 = groups.iterator();
        int groupIndex = 0;
        while (groupIterator2.hasNext()) {
            int nextGroupIndex = groupIndex + 1;
            SrGroup group = (SrGroup) groupIterator2.next();
            Integer previousIndex = (Integer) firstIndexById.get(group.id);
            int groupId = group.id;
            // A duplicate group id is reported, but the group is still processed and can still be
            // kept.
            if (previousIndex != null) {
                issues.add(new ConfigIssue("srs_id_duplicate_across_groups",
                        "id=" + groupId + ", indices=" + previousIndex + "," + groupIndex));
            } else {
                Integer boxedIndex = groupIndex;
                firstIndexById.put(groupId, boxedIndex);
            }
            ArrayList groupIssues = new ArrayList<>();
            List entries = group.entries;
            boolean empty = entries.isEmpty();
            int primaryIndex = group.primaryIndex;
            Pair precheck;
            // An empty group yields its issue and TRUE, and TRUE makes the sanitizing step return
            // no group at all.
            if (empty) {
                precheck = new Pair(ResultKt.listOf(new ConfigIssue("srs_empty_sr_dropped",
                        androidx.activity.h_2.g(groupId, "id="))), Boolean.TRUE);
            } else {
                ArrayList precheckIssues = new ArrayList<>();
                // A group with more than five entries keeps only the first five. For example, 8
                // entries produce got=8, kept=5.
                if (entries.size() > 5) {
                    precheckIssues.add(new ConfigIssue("srs_multi_sr_truncated_max5",
                            androidx.activity.h_2.h(entries.size(), "got=", ", kept=5")));
                }
                int keptLength;
                if (entries.size() > 5) {
                    keptLength = 5;
                } else {
                    keptLength = entries.size();
                }
                // This check uses the length after truncation. For example, with 7 entries and
                // primary index 6, keptLength is 5, so an issue is reported here even though the
                // clamp below still keeps 6 for now.
                if (primaryIndex < 0 || primaryIndex >= keptLength) {
                    precheckIssues.add(new ConfigIssue("srs_primary_index_ignored",
                            androidx.activity.h_2.i("got=", primaryIndex, ", kept_len=", keptLength)));
                }
                precheck = new Pair(precheckIssues, Boolean.FALSE);
            }
            List precheckIssueList = (List) precheck.first;
            boolean dropGroup = (Boolean) precheck.second;
            groupIssues.addAll(precheckIssueList);
            Pair sanitized;
            if (dropGroup) {
                sanitized = new Pair(null, groupIssues);
            } else {
                // This clamp uses the untruncated size; the check after truncation catches an
                // index that points past the fifth entry.
                if (primaryIndex < 0 || primaryIndex >= entries.size()) {
                    primaryIndex = 0;
                }
                // the last argument of copyWith marks the fields that keep their current value
                SrGroup trimmed = SrGroup.copyWith(group, primaryIndex, null, 23);
                List trimmedEntries = trimmed.entries;
                if (trimmedEntries.size() > 5) {
                    // Keeps the first five entries as a new list and leaves the primary index as
                    // it was.
                    trimmed = SrGroup.copyWith(trimmed, 0, CollectionExtensions.toList(trimmedEntries.subList(0, 5)), 15);
                }
                // Continuing the example, primary 6 is at least 5, so it is reset to 0.
                if (primaryIndex >= trimmed.entries.size()) {
                    trimmed = SrGroup.copyWith(trimmed, 0, null, 23);
                }
                Iterable trimmedIterable = trimmed.entries;
                ArrayList sanitizedEntries = new ArrayList<>(IterableExtensions.sizeOrDefault(trimmedIterable, 10));
                for (SrEntry entry : (Iterable<SrEntry>) trimmedIterable) {
                    Intrinsics.checkNotNullParameter(entry, "entry");
                    ArrayList entryIssues = new ArrayList<>();
                    IngressConfig ingress = entry.ingress;
                    int mtu = ingress.mtu;
                    // An MTU of 0 means unset and becomes 1392 without an issue. Values outside
                    // 576 to 1500 become 1392 with an issue; for example, 9000 gives got=9000,
                    // fallback=1392.
                    if (mtu != 0) {
                        if (mtu < 576 || mtu > 1500) {
                            entryIssues.add(new ConfigIssue("ingress_mtu_out_of_range",
                                    androidx.activity.h_2.h(mtu, "got=", ", fallback=1392")));
                            mtu = 1392;
                        }
                    } else {
                        mtu = 1392;
                    }
                    // A new IngressConfig is built only when the MTU changed; all other fields are
                    // carried over unchanged.
                    if (mtu != ingress.mtu) {
                        String serverName = ingress.serverName;
                        Intrinsics.checkNotNullParameter(serverName, "serverName");
                        String userName = ingress.userName;
                        Intrinsics.checkNotNullParameter(userName, "username");
                        String passWord = ingress.passWord;
                        Intrinsics.checkNotNullParameter(passWord, "password");
                        String salt = ingress.salt;
                        Intrinsics.checkNotNullParameter(salt, "salt");
                        ingress = new IngressConfig(serverName, ingress.serverPort, userName, passWord, mtu, salt);
                    }
                    String algo = entry.encryptAlgo;
                    String key = entry.encryptKey;
                    Pair cipher;
                    // An empty or "null" algorithm means no cipher, and the key is cleared. aes256
                    // needs a key of at least 32 characters and aes128 at least 16; a shorter key
                    // downgrades the entry to "null" with an issue. An unrecognized name is also
                    // downgraded, and its issue records the name.
                    switch (algo) {
                        case "":
                        case "null":
                            cipher = new Pair("null", "");
                            break;
                        case "aes256":
                            if (key.length() < 32) {
                                entryIssues.add(new ConfigIssue("encrypt_key_invalid_aes256_downgrade", ""));
                                cipher = new Pair("null", "");
                            } else {
                                cipher = new Pair(algo, key);
                            }
                            break;
                        case "aes128":
                            if (key.length() < 16) {
                                entryIssues.add(new ConfigIssue("encrypt_key_invalid_aes128_downgrade", ""));
                                cipher = new Pair("null", "");
                            } else {
                                cipher = new Pair(algo, key);
                            }
                            break;
                        default:
                            entryIssues.add(new ConfigIssue("encrypt_algo_unknown", algo));
                            cipher = new Pair("null", "");
                            break;
                    }
                    String resolvedAlgo = (String) cipher.first;
                    String resolvedKey = (String) cipher.second;
                    int hopCount = entry.path.links.size();
                    Boolean keepalive = entry.keepalive;
                    // A path of six or more links forces keepalive off when it is unset or true.
                    // For example, 6 links with keepalive null give an issue and FALSE; a
                    // keepalive already set to false passes without an issue.
                    if (hopCount >= 6 && (keepalive == null || keepalive.equals(Boolean.TRUE))) {
                        entryIssues.add(new ConfigIssue("keepalive_6hop_disabled", ""));
                        keepalive = Boolean.FALSE;
                    }
                    // Copies the entry with the repaired keepalive, cipher pair and ingress
                    // config.
                    SrEntry updated = SrEntry.copyWith(entry, keepalive, resolvedAlgo, resolvedKey, ingress, 867);
                    groupIssues.addAll(entryIssues);
                    sanitizedEntries.add(updated);
                }
                sanitized = new Pair(SrGroup.copyWith(trimmed, 0, sanitizedEntries, 15), groupIssues);
            }
            SrGroup sanitizedGroup = (SrGroup) sanitized.first;
            issues.addAll((List) sanitized.second);
            // sanitizedGroup is null only for a group dropped as empty in the precheck.
            if (sanitizedGroup != null) {
                List groupEntries = sanitizedGroup.entries;
                if (!groupEntries.isEmpty()) {
                    // Counts ids within this group only, to tell a repeated id inside the group
                    // from one that is unique here.
                    LinkedHashMap localCounts = new LinkedHashMap<>();
                    for (SrEntry entry : (List<SrEntry>) groupEntries) {
                        Integer id = entry.id;
                        Integer count = (Integer) localCounts.get(entry.id);
                        localCounts.put(id, (count != null ? count.intValue() : 0) + 1);
                    }
                    ArrayList assigned = new ArrayList<>(IterableExtensions.sizeOrDefault(groupEntries, 10));
                    Iterator entryIterator = groupEntries.iterator();
                    int srIndex = 0;
                    while (entryIterator.hasNext()) {
                        Object next = entryIterator.next();
                        int nextSrIndex = srIndex + 1;
                        if (srIndex < 0) {
                            IndexErrors.throwOverflow();
                            throw null;
                        }
                        SrEntry entry = (SrEntry) next;
                        int srId = entry.id;
                        Hop hop;
                        // Ids of zero or below always take a fallback id and are reported.
                        if (srId <= 0) {
                            hop = null;
                        } else {
                            hop = new Hop(srId);
                        }
                        int localSrId;
                        if (hop != null) {
                            Integer count = (Integer) localCounts.get(srId);
                            // The entry keeps its own id only if that id occurs once in this group
                            // and no earlier entry in this call has taken it. For example, if
                            // group 0 and group 1 each have one entry with id 7, group 1's entry
                            // gets a fallback id. That case is reported under the same
                            // within-group code.
                            if (count != null && (count.intValue() == 1 && !usedSrIds.contains(hop))) {
                                usedSrIds.add(hop);
                                localSrId = hop.value;
                            } else {
                                issues.add(new ConfigIssue("sr_id_duplicate_within_group",
                                        "sr_id=" + srId + ", srs_index=" + groupIndex + ", sr_index=" + srIndex));
                                localSrId = allocateSrId(usedSrIds, uniqueSrIds);
                            }
                        } else {
                            issues.add(new ConfigIssue("sr_id_zero_local_srid_fallback",
                                    "sr_id=" + srId + ", srs_index=" + groupIndex + ", sr_index=" + srIndex));
                            localSrId = allocateSrId(usedSrIds, uniqueSrIds);
                        }
                        // localSrId is set directly on the entry object instead of through a copy.
                        entry.localSrId = localSrId;
                        assigned.add(entry);
                        srIndex = nextSrIndex;
                    }
                    SrGroup assignedGroup = SrGroup.copyWith(sanitizedGroup, 0, assigned, 15);
                    List assignedEntries = assignedGroup.entries;
                    int primary = assignedGroup.primaryIndex;
                    SrEntry primaryEntry;
                    // The primary entry's local id is saved so the primary can still be found
                    // after rejected entries shift the list.
                    if (primary >= 0 && primary < assignedEntries.size()) {
                        primaryEntry = (SrEntry) assignedEntries.get(primary);
                    } else {
                        primaryEntry = null;
                    }
                    Hop primarySrId;
                    if (primaryEntry != null) {
                        int localId = primaryEntry.localSrId;
                        primarySrId = new Hop(localId);
                    } else {
                        primarySrId = null;
                    }
                    ArrayList valid = new ArrayList<>();
                    boolean anyRejected = false;
                    for (SrEntry candidate : (List<SrEntry>) assignedEntries) {
                        // Each entry collects all of its errors first; any error rejects the whole
                        // entry.
                        Intrinsics.checkNotNullParameter(candidate, "e");
                        ArrayList errors = new ArrayList<>();
                        IngressConfig ingress = candidate.ingress;
                        if (ingress.serverName.length() == 0) {
                            errors.add("ingress_servername_required");
                        }
                        int port = ingress.serverPort;
                        if (port < 1 || port > 65535) {
                            errors.add("ingress_serverport_out_of_range (got=" + port + ")");
                        }
                        if (ingress.userName.length() == 0) {
                            errors.add("ingress_username_required");
                        }
                        if (ingress.passWord.length() == 0) {
                            errors.add("ingress_password_required");
                        }
                        SrPath path = candidate.path;
                        int linkCount = path.links.size();
                        List links = path.links;
                        // A path must have 1 to 6 links, so an empty path and a 7-link path are
                        // both rejected.
                        if (linkCount < 1 || links.size() > 6) {
                            errors.add("path_links_length_out_of_range (got=" + links.size() + ", want 1..6)");
                        }
                        Iterator linkIterator = links.iterator();
                        int linkIndex = 0;
                        while (linkIterator.hasNext()) {
                            Object link = linkIterator.next();
                            int nextLinkIndex = linkIndex + 1;
                            if (linkIndex < 0) {
                                IndexErrors.throwOverflow();
                                throw null;
                            }
                            int linkValue = ((Hop) link).value;
                            // links are unsigned and must be non-zero and below 0x01000000
                            if (linkValue == 0 || Integer.compareUnsigned(linkValue, 0x01000000) >= 0) {
                                // The hex text is built from the unsigned value. For example, link
                                // -1 is reported as 0xffffffff, and 0x01000000 is the first value
                                // rejected at the top end.
                                Radix.check(16);
                                errors.add("path_link_out_of_range (idx=" + linkIndex + ", link=0x"
                                        + ResultKt.toRadixString(linkValue & 0xffffffffL, 16) + ")");
                            }
                            linkIndex = nextLinkIndex;
                        }
                        String srIp = candidate.srIp;
                        ipCheck: {
                            if (srIp.length() == 0) {
                                errors.add("sr_ip_required");
                            } else {
                                List octets = StringSplit.split(srIp, new char[]{'.'});
                                notIpv4: {
                                    if (octets.size() == 4) {
                                        for (String octet : (List<String>) octets) {
                                            if (octet.length() == 0) {
                                                break notIpv4;
                                            }
                                            if (octet.length() > 3) {
                                                break notIpv4;
                                            }
                                            for (int k = 0; k < octet.length(); k++) {
                                                if (!Character.isDigit(octet.charAt(k))) {
                                                    break notIpv4;
                                                }
                                            }
                                            Integer parsed = StringParsing.toIntOrNull(octet);
                                            int value;
                                            if (parsed == null || (value = parsed) < 0 || value > 255) {
                                                break notIpv4;
                                            }
                                        }
                                        break ipCheck;
                                    }
                                }
                                errors.add("sr_ip_not_ipv4 (got=" + srIp + ")");
                            }
                        }
                        // All of an entry's errors are joined with "; " into one sr_entry_rejected
                        // issue, and the entry is left out of the group.
                        if (!errors.isEmpty()) {
                            issues.add(new ConfigIssue("sr_entry_rejected",
                                    CollectionExtensions.joinToString(errors, "; ", null, null, null, 62)));
                            anyRejected = true;
                        } else {
                            valid.add(candidate);
                        }
                    }
                    boolean noneValid = valid.isEmpty();
                    int assignedGroupId = assignedGroup.id;
                    // A group with no valid entries is dropped under the same code used for an
                    // empty group.
                    if (noneValid) {
                        issues.add(new ConfigIssue("srs_empty_sr_dropped",
                                androidx.activity.h_2.g(assignedGroupId, "id=")));
                    } else {
                        // The primary index is recomputed only when something was rejected;
                        // otherwise the positions are unchanged.
                        if (anyRejected) {
                            // find where the primary entry ended up among the kept entries
                            findPrimary: {
                                if (primarySrId != null) {
                                    // primary counts up until it reaches the kept entry with the
                                    // saved local id. For example, if the primary sat at index 2
                                    // and the entry at index 0 was rejected, primary becomes 1.
                                    primary = 0;
                                    for (SrEntry kept : (ArrayList<SrEntry>) valid) {
                                        if (kept.localSrId != primarySrId.value) {
                                            primary++;
                                            continue;
                                        }
                                        break findPrimary;
                                    }
                                }
                                primary = -1;
                            }
                            // The primary entry itself was rejected, so index 0 is used and the
                            // original entry id is reported.
                            if (primary < 0) {
                                int primaryId = primaryEntry != null ? primaryEntry.id : 0;
                                issues.add(new ConfigIssue("sr_primary_dropped_remap0",
                                        androidx.activity.h_2.i("group_id=", assignedGroupId, ", primary_id=", primaryId)));
                                primary = 0;
                            }
                        }
                        normalized.add(SrGroup.copyWith(assignedGroup, primary, CollectionExtensions.toList(valid), 7));
                    }
                }
            }
            // The index moves on for every group, including dropped ones, so the indices in issue
            // messages refer to positions in the input list.
            groupIndex = nextGroupIndex;
        }
        return new Pair(normalized, issues);
    }
}
