/*
 * Status values for a task: active, completed or abandoned.
 */
package com.miterex.contract;

public enum TaskStatus {
    ACTIVE,
    COMPLETED,
    ABANDONED
}
