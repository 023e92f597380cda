/*
 * Declares an empty package-private class that holds no state and has no behaviour.
 */
package com.pelravex.management.server.health;

class DeviceHealthManager$1
{

}
