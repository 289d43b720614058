/*
 * Stand-in for the host web framework's contract of a screen shown under its tag.
 */
package rs.zendenix.icmynet.view.framework.client.module;

import java.util.Map;

public interface Module {

    String getTag();

    void setActive();

    void setInactive();

    void onModuleSwitch(String moduleFrom, Map<String, String> parameters);
}
