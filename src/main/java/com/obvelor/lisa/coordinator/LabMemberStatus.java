package com.obvelor.lisa.coordinator;

/**
 * Enum to represent status of each lab member.
 */
public enum LabMemberStatus {
    /**
     * getStatus never returns Uninitialized; it yields Unknown for members with no usable address,
     * Running or Starting otherwise.
     */
    Running,
    Starting,
    Uninitialized,
    Unknown
}
