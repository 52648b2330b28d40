/*
 * Models the outcome of probing one endpoint as one of five cases. Ok carries a latency in
 * milliseconds. The four data-free cases are each shared through a single INSTANCE and compare by
 * identity. label() renders a verdict as a Russian message and code() as a number from 0 to 4. Any
 * other subclass makes both methods throw NoWhenBranchMatchedException.
 */
package com.quavitor.vpn;

public abstract class ScanVerdict {

    public static final class HandshakeOnly extends ScanVerdict {
        public static final HandshakeOnly INSTANCE = new HandshakeOnly();
    }

    public static final class Ok extends ScanVerdict {
        /**
         * Shown by label: 120 gives "живая, 120мс".
         */
        public final long ms;

        public Ok(long ms) {
            this.ms = ms;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Ok)) {
                return false;
            }
            return this.ms == ((Ok) obj).ms;
        }

        @Override
        public final int hashCode() {
            return Long.hashCode(this.ms);
        }

        @Override
        public final String toString() {
            return "Ok(ms=" + this.ms + ")";
        }
    }

    public static final class Reset extends ScanVerdict {
        public static final Reset INSTANCE = new Reset();
    }

    public static final class Timeout extends ScanVerdict {
        public static final Timeout INSTANCE = new Timeout();
    }

    public static final class Realcert extends ScanVerdict {
        public static final Realcert INSTANCE = new Realcert();
    }

    /**
     * Checks Ok and HandshakeOnly first, then the failure cases. Any subclass outside these five
     * reaches the final throw.
     */
    public final String label() {
        if (this instanceof Ok) {
            return "живая, " + ((Ok) this).ms + "мс";
        } else if (this instanceof HandshakeOnly) {
            return "рукопожатие есть, данные не идут";
        } else {
            if (this instanceof Realcert) {
                return "чужой сертификат";
            }
            if (this instanceof Reset) {
                return "сброс";
            }
            if (this instanceof Timeout) {
                return "таймаут";
            }
            throw new kotlin.NoWhenBranchMatchedException();
        }
    }

    /**
     * The numbers are fixed here, not by declaration order: Timeout is 2 and Reset is 3, although
     * Reset is declared first.
     */
    public final int code() {
        if (this instanceof Ok) {
            return 0;
        }
        if (this instanceof HandshakeOnly) {
            return 1;
        }
        if (this instanceof Timeout) {
            return 2;
        }
        if (this instanceof Reset) {
            return 3;
        }
        if (this instanceof Realcert) {
            return 4;
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }
}
