/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.pelravex.hbaconfig.scheduling.table;

class ScheduledTaskTableModel$0 {}
