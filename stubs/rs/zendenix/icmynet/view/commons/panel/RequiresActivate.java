/*
 * Stand-in for the host web framework's contract of a panel that is told when it is shown.
 */
package rs.zendenix.icmynet.view.commons.panel;

public interface RequiresActivate {

    void activate();
}
