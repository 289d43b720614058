/*
 * Stand-in for the host application's colour palette.
 */
package rs.zendenix.icmynet.utility;

public class Colors {

    private static final Colors instance = new Colors();

    private static final String[] PALETTE = {"#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd", "#8c564b", "#e377c2", "#17becf"};

    public static Colors getInstance() {
        return instance;
    }

    public String get(int index) {
        return PALETTE[Math.floorMod(index, PALETTE.length)];
    }

    public String getGreen() {
        return "#2ca02c";
    }

    public String getBlue() {
        return "#1f77b4";
    }

    public String getRed() {
        return "#d62728";
    }

    public String getOrange() {
        return "#ff7f0e";
    }
}
