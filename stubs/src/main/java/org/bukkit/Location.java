// Stand-in for Paper's org.bukkit.Location: a point, with no world behind it.
package org.bukkit;

public class Location implements Cloneable {

    private final double x;

    private final double y;

    private final double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Coordinates only; Bukkit's Location text also gives world, pitch and yaw.
        return "(" + x + ", " + y + ", " + z + ")";
    }

}
