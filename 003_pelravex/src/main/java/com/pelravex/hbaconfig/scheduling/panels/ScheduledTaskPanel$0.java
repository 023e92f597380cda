/*
 * Declares an empty package-private class that has no members.
 */
package com.pelravex.hbaconfig.scheduling.panels;

class ScheduledTaskPanel$0 {}
