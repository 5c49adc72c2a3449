/*
 * First wizard step (position 1000), which collects the network name and range and creates the
 * Network when the wizard finishes. beforeProcess reserves a listening port once and keeps it in
 * wizard state under RESERVED, which ExternalAccessSection and finish also read. onValidate
 * rejects a name or range already in use with a localised IllegalStateException, then derives the
 * interface and copies in the port. finish builds an enabled network with a freshly generated key
 * pair and the external access settings, saves it and then releases the reservation.
 */
package com.mivarex.plugins.vpn.wizard;

import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.i18n.I18nService;
import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.setup.ObjectSection;
import com.jadaptive.api.ui.wizards.WizardState;
import com.jadaptive.utils.ObjectUtils;
import com.mivarex.plugins.vpn.Driver;
import com.mivarex.plugins.vpn.GlobalVPNService;
import com.mivarex.plugins.vpn.Network;
import com.mivarex.vpn.drivers.lib.util.Keys;

import java.util.Locale;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class NetworkSetupSection extends ObjectSection {

	/**
	 * Wizard-state key for the reserved port, which every reader casts to Integer.
	 */
	public final static String RESERVED = "reserved";

	@Autowired
	private TenantAwareObjectDatabase<Network> networkDatabase;

	@Autowired
	private GlobalVPNService globalVPNService;

	@Autowired
	private I18nService i18nService;

	public NetworkSetupSection() {
		super(NetworkSetup.RESOURCE_KEY, 1000);
	}

	@Override
	public void beforeProcess(Document document, WizardState state) {
		// Reserves only when none is stored yet, so showing the step again keeps the same port
		// instead of reserving another.
		if (state.getParameter(RESERVED) == null) {
			state.setParameter(RESERVED, globalVPNService.reservePort());
		}
	}

	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
		var network = (NetworkSetup) object;
		if (!globalVPNService.validateNetworkName(network.getNetworkName())) {
			throw new IllegalStateException(i18nService.format(NetworkSetup.RESOURCE_KEY, Locale.getDefault(),
					"validation.networkNameInUse", network.getNetworkName()));
		}
		if (!globalVPNService.validateRange(network.getNetworkCidr())) {
			throw new IllegalStateException(i18nService.format(NetworkSetup.RESOURCE_KEY, Locale.getDefault(),
					"validation.networkCidrInUse", network.getNetworkName(), network.getNetworkCidr()));
		}
		// Runs only after both checks pass, so a rejected object is left without iface or port.
		network.setIface(Driver.networkNameToIface(network.getNetworkName()));
		network.setPort((int) state.getParameter(RESERVED));
	}

	@Override
	public void processReview(Document document, WizardState state) {
		super.processReview(document, state);
		// Drops the summary rows for networkRangeStart and networkRangeEnd from the review page.
		document.getElementsByClass("summary-row-networkRangeStart").remove();
		document.getElementsByClass("summary-row-networkRangeEnd").remove();
	}

	@Override
	public void finish(WizardState state) {
		var network = ObjectUtils.assertObject(state.getObject(this), NetworkSetup.class);
		var external = (ExternalAccess) state.getObject(ExternalAccess.class);
		var net = new Network();
		net.setIface(network.getIface());
		net.setName(network.getNetworkName());
		net.setCidr(network.getNetworkCidr());
		var port = (Integer) state.getParameter(RESERVED);
		net.setBindPort(port);
		// A new key pair is generated on every finish, and both halves are stored on the network
		// in base64.
		var pair = Keys.genkey();
		net.setPrivateKey(pair.getBase64PrivateKey());
		net.setPublicKey(pair.getBase64PublicKey());
		net.setEnabled(true);
		net.setExternalAddress(external.getExternalAddress());
		// An external port below 1 falls back to the bind port; for example 0 with a reserved
		// 40000 gives 40000.
		net.setExternalPort(external.getExternalPort() < 1 ? port : external.getExternalPort());
		networkDatabase.saveOrUpdate(net);
		// The reservation is released only after saveOrUpdate returns; if saving throws, this line
		// is not reached.
		globalVPNService.releasePort(port);
	}

	@Override
	public void afterProcess(Document document, WizardState state) {
	}

}
