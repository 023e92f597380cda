/*
 * Device states whose constants each override toString with a display label that differs from the
 * name. For example, INVALID shows as "Failed" and AVAILABLE as "Unallocated", while name() still
 * returns the constant name.
 */
package com.pelravex.vda.cli;

public enum DeviceStatus {
    UNKNOWN {
        public String toString() {
            return "Unknown";
        }
    },
    INVALID {
        public String toString() {
            return "Failed";
        }
    },
    ASSIGNED {
        public String toString() {
            return "RAID Member";
        }
    },
    SPARE {
        public String toString() {
            return "Hot Spare";
        }
    },
    UNAVAILABLE {
        public String toString() {
            return "Unavailable";
        }
    },
    AVAILABLE {
        public String toString() {
            return "Unallocated";
        }
    }
}
