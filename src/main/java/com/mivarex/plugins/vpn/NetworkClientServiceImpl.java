/*
 * Spring service that stores and finds network clients and draws their dynamic table cells. New
 * clients get the first listed network as a default. Lookups by name or by stored class name query
 * the inherited object database. renderColumn reloads each row by UUID and draws either a copyable
 * connection link or an icon and label for the client's kind.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.AbstractObject;
import com.jadaptive.api.entity.AbstractUUIDObjectServceImpl;
import com.jadaptive.api.i18n.I18nService;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.template.ObjectTemplate;
import com.jadaptive.api.ui.Html;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkClientServiceImpl extends AbstractUUIDObjectServceImpl<NetworkClient>
		implements NetworkClientService {

	static Logger LOG = LoggerFactory.getLogger(NetworkClientServiceImpl.class);
	
	@Autowired
	private TenantAwareObjectDatabase<Network> networkDatabase; 
	@Autowired
	private I18nService i18nService;

	@Override
	public NetworkClient getDefaultClient() {
		// Matches the stored "_clz" field against the MivaRexNetworkClient class name, so it finds
		// the client saved as that subclass.
		return objectDatabase.get(NetworkClient.class, SearchField.eq("_clz", MivaRexNetworkClient.class.getName()));
	}

	@Override
	protected void setupDefaults(NetworkClient object) {
		// When no network exists, the new client's network stays unset.
		var it = networkDatabase.list(Network.class).iterator();
		if(it.hasNext())
			object.setNetwork(it.next());
	}

	@Override
	protected Class<NetworkClient> getResourceClass() {
		return NetworkClient.class;
	}

	@Override
	public NetworkClient getByName(String name) {
		return objectDatabase.get(NetworkClient.class, SearchField.eq("name", name));
	}

	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		// Reloads the row by UUID so that the subclass type and the current enabled flag decide
		// what is drawn.
		var clnt = getObjectByUUID(obj.getUuid());
		if(column.equals("url")) {
			var req = Request.get();
			try {
				var anchor = Html.a("#");
				if(clnt.isEnabled()) {
					anchor.addClass("copyURL");
					anchor.attr("href", new URL(new URL(req.getRequestURL().toString()), "/vpn/" + URLEncoder.encode(clnt.getName(), "UTF-8")).toExternalForm());
					return anchor.appendChild(Html.i("fa-solid", "fa-copy"));
				}
				else {
					anchor.addClass("text-danger");
					anchor.attr("title", i18nService.format(NetworkClient.RESOURCE_KEY, Locale.getDefault(), "networkClient.notEnabled"));
					return anchor.appendChild(Html.i("fa-solid", "fa-ban"));
				}
			} catch (UnsupportedEncodingException | MalformedURLException e) {
				// If encoding or URL building fails, the cell gets no element.
				return null;
			}
		}
		else {
			var div = Html.div();
			// Every column other than "url", including "type", lands here. The first instanceof
			// test that matches picks the icon, and any other client gets the user-shield icon.
			if(clnt instanceof Site2SiteNetworkClient) {
				div.appendChild(Html.i("fa-solid", "fa-buildings"));
			}
			else if(clnt instanceof TimedNetworkClient) {
				div.appendChild(Html.i("fa-solid", "fa-clock"));
			}
			else if(clnt instanceof WireGuardNetworkClient) {
				div.appendChild(Html.i("fa-solid", "fa-seal"));
			}
			else{
				div.appendChild(Html.i("fa-solid", "fa-user-shield"));
			}
			div.appendChild(Html.i18n(NetworkClient.RESOURCE_KEY, clnt.getResourceKey() + ".name"));
			return div;
		}
	}
}
