/*
 * Audited event fired when a Network stops, carrying that network and, in its failure form, the
 * error. It is declared as a global object type in the "networks" bundle that cannot be created,
 * updated or deleted through the object API. Both constructors copy the network's name onto the
 * event.
 */
package com.mivarex.plugins.vpn.events;

import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.events.AuditedObject;
import com.jadaptive.api.events.ObjectEvent;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectViewDefinition;
import com.jadaptive.api.template.ObjectViews;
import com.mivarex.plugins.vpn.Network;

@AuditedObject
@ObjectDefinition(resourceKey = NetworkStoppedEvent.RESOURCE_KEY, scope = ObjectScope.GLOBAL, type = ObjectType.OBJECT, bundle = "networks", creatable = false, updatable = false, deletable = false)
@ObjectViews({
	@ObjectViewDefinition(bundle = "networks", value = "object")
})
public class NetworkStoppedEvent extends ObjectEvent<Network> {

	private static final long serialVersionUID = -7884022709008710603L;
	
	// Used by both the ObjectDefinition annotation and the super call, so the event type and its
	// registered definition share one key.
	public static final String RESOURCE_KEY = "networkStopped";

	private Network object;
	
	public NetworkStoppedEvent(Network object) {
		super(RESOURCE_KEY, "networks");
		this.object = object;
		// Calls getName on the network, so a null network fails here.
		setName(object.getName());
	}
	
	public NetworkStoppedEvent(Network object, Throwable error) {
		// Failure form: the error is passed to the base event together with the same key and
		// bundle.
		super(RESOURCE_KEY, "networks", error);
		this.object = object;
		setName(object.getName());
	}

	@Override
	public Network getObject() {
		return object;
	}
}
