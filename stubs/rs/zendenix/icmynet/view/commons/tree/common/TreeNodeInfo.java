/*
 * Stand-in for the host web framework's tree node; the project only names the type.
 */
package rs.zendenix.icmynet.view.commons.tree.common;

public class TreeNodeInfo {
}
