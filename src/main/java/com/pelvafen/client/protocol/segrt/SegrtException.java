/*
 * Unchecked exceptions for segment-routing parsing and reassembly failures. Most subclasses expose
 * one shared INSTANCE that callers throw repeatedly, so its stack trace records where the class
 * was first loaded, not where it is thrown. FragmentHeaderParser throws PanicPktType,
 * PanicEncrypt, PanicFragLen and PanicFragOffset. SrHeaderParser throws PanicLinkCnt, PanicNextId,
 * PanicRelay and PanicLink. FragmentReassembler also throws PanicPktType when a fragment's type or
 * tag differs from its buffer.
 */
package com.pelvafen.client.protocol.segrt;

public abstract class SegrtException extends RuntimeException {
    public SegrtException(String message) {
        super(message);
    }

    /**
     * The message marks oversize traffic as disallowed whenever inner or outer encryption is in
     * use.
     */
    public static final class FragEncryptUnsupported extends SegrtException {
        public static final FragEncryptUnsupported INSTANCE = new FragEncryptUnsupported();

        private FragEncryptUnsupported() {
            super("oversize with inner or outer encryption is not allowed (profile-B/C)");
        }
    }

    /**
     * The message names a size limit for a two-fragment split.
     */
    public static final class FragTooLarge extends SegrtException {
        public static final FragTooLarge INSTANCE = new FragTooLarge();

        private FragTooLarge() {
            super("fragment too large for profile-A 2-frag");
        }
    }

    public static final class PanicDecryptLen extends SegrtException {
        protected PanicDecryptLen() {
            super(null);
        }
    }

    /**
     * Thrown when the byte after the fragment type is anything but zero.
     */
    public static final class PanicEncrypt extends SegrtException {
        public static final PanicEncrypt INSTANCE = new PanicEncrypt();

        private PanicEncrypt() {
            super("fragment encrypt MUST be 0");
        }
    }

    public static final class PanicEncryptLen extends SegrtException {
        protected PanicEncryptLen() {
            super(null);
        }
    }

    /**
     * Thrown when a decoded fragment length is zero.
     */
    public static final class PanicFragLen extends SegrtException {
        public static final PanicFragLen INSTANCE = new PanicFragLen();

        private PanicFragLen() {
            super("fragment length out of range");
        }
    }

    /**
     * Thrown when offset plus length passes 8192.
     */
    public static final class PanicFragOffset extends SegrtException {
        public static final PanicFragOffset INSTANCE = new PanicFragOffset();

        private PanicFragOffset() {
            super("fragment offset out of range");
        }
    }

    /**
     * Thrown when a link word is zero or at least 0x01000000 read unsigned.
     */
    public static final class PanicLink extends SegrtException {
        public static final PanicLink INSTANCE = new PanicLink();

        private PanicLink() {
            super("link value out of (0, SR_LINK_MAX)");
        }
    }

    /**
     * Thrown when the SR link count byte is outside 1 to 6.
     */
    public static final class PanicLinkCnt extends SegrtException {
        public static final PanicLinkCnt INSTANCE = new PanicLinkCnt();

        private PanicLinkCnt() {
            super("link count out of range [1,6]");
        }
    }

    /**
     * Thrown when nextId is not below the link count; this check runs before PanicRelay.
     */
    public static final class PanicNextId extends SegrtException {
        public static final PanicNextId INSTANCE = new PanicNextId();

        private PanicNextId() {
            super("nextid >= linkcnt");
        }
    }

    public static final class PanicPath extends SegrtException {
        static {
            new PanicPath();
        }

        private PanicPath() {
            super("path validation panic");
        }
    }

    /**
     * Besides a bad fragment type, the reassembler reuses this for a type or tag change within one
     * fragment id.
     */
    public static final class PanicPktType extends SegrtException {
        public static final PanicPktType INSTANCE = new PanicPktType();

        private PanicPktType() {
            super("fragment type not in {0x22, 0x24}");
        }
    }

    /**
     * Thrown when nextId is in range but nonzero.
     */
    public static final class PanicRelay extends SegrtException {
        public static final PanicRelay INSTANCE = new PanicRelay();

        private PanicRelay() {
            super("endpoint received non-terminal SR header (nextid != 0)");
        }
    }

    public static final class PanicSrid extends SegrtException {
        static {
            new PanicSrid();
        }

        private PanicSrid() {
            super("local SR id mismatch");
        }
    }

    public static final class UnsupportedAlgo extends SegrtException {
        protected UnsupportedAlgo() {
            super(null);
        }
    }
}
