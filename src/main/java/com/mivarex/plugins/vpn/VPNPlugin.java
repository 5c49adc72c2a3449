/*
 * Plugin entry point that passes its plugin wrapper to the Spring-based plugin base class.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class VPNPlugin extends AbstractSpringPlugin {

    public VPNPlugin(PluginWrapper wrapper) {
        super(wrapper);
    }
}
