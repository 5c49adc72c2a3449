/*
 * Builds the signed-in download page from an update descriptor fetched through jaulService,
 * grouping media entries into one block per operating system. Each OS block gets an icon and a
 * localized heading. Each media entry becomes a radio button carrying its download URL, with a
 * localized arch and type label, a variant badge and the SHA-256 sum. If no descriptor is
 * returned, the page is left unchanged.
 */
package com.mivarex.plugins.vpn.ui;

import com.jadaptive.api.app.AutowiredExtension;
import com.jadaptive.api.i18n.I18nService;
import com.jadaptive.api.ui.AuthenticatedPage;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;
import com.jadaptive.api.ui.RequestPage;
import com.jadaptive.plugins.jaul.JaulService;
import com.sshtools.jaul.UpdateDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "download-vpn")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "jadaptive-utils" })
@PageProcessors(extensions = { "i18n" })
public class DownloadPage extends AuthenticatedPage {

	@AutowiredExtension
	private JaulService jaulService;
	
	@AutowiredExtension
	private I18nService i18nService;

	@Override
	public String getUri() {
		return "download-vpn";
	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		var osMap = new HashMap<String, Element>();
		jaulService.getUpdateDescriptor("https://packages.example/vpn-client/nightly/updates.xml").ifPresentOrElse(desc -> {
			var el = document.getElementById("operatingSystems");
			desc.getMediaUrls().forEach((key, media) -> {
				
				var keyStr = toKey(key);
				var div = osMap.get(key.os().name());
				if(div == null) {
					
					var versionEl = document.getElementById("version");
					// The version heading is filled only once, from the first entry that opens a
					// new OS block; later entries with other versions leave it alone.
					if(StringUtils.isBlank(versionEl.text()))
						versionEl.html("Example VPN Client v" + media.version());
					// The block id comes from the full key of the entry that created it, so the
					// first LINUX entry gives an id starting "linux-". Its CSS class uses only the
					// OS.
					div = el.appendElement("div").attr("id", keyStr).addClass("os-list os-" + key.os().name().toLowerCase());
					var h2 = div.appendElement("h2");
					h2.appendElement("i").addClass(toIcon(key.os()));
					h2.append("&nbsp;");
					h2.appendElement("span").html(i18nService.format("networkClients", Locale.getDefault(), "os." + key.os()));
					
					// The list id uses only the lower-cased OS name, which lets the lookup below
					// find it again for later entries of that OS.
					div.appendElement("ul").addClass("os-downloads").attr("id",  "list-" + key.os().name().toLowerCase());
					osMap.put(key.os().name(), div);
				}

				var ul = div.getElementById("list-" + key.os().name().toLowerCase());
				var li = ul.appendElement("li").addClass("m-1");
				// All radios share the name "selected", so one download is chosen across every OS
				// block. The extra classes tag each radio by type, OS and arch.
				var input = li.appendElement("input").attr("id", keyStr + "-radio").attr("type", "radio").attr("name", "selected").addClass(
						"m-1").addClass("form-check-input").addClass("type-download-" + key.type().name().toLowerCase()).addClass("os-download-" + key.os().name().toLowerCase()).addClass("arch-download-" + key.arch().name().toLowerCase());
				input.dataset().put("download-url", media.url().toExternalForm());
				var ib = li.appendElement("div");
				ib.addClass("d-inline-block").attr("style", "width: 20em;");
				var label = ib.appendElement("label").addClass("form-check-label").attr("for", keyStr + "-radio");
				label.html(i18nService.format("networkClients", Locale.getDefault(), "arch." + key.arch())+ " " + i18nService.format("networkClients", Locale.getDefault(), "type." + key.type()));
				var variant = li.appendElement("div").addClass("d-inline-block badge bg-success ms-2 me-2").attr("style", "width: 5em;");
				variant.html(key.variant());
				var hash = li.appendElement("code");
				hash.addClass("text-muted");
				hash.html("SHA256:" + media.sha256Sum());
			});
		}, () -> {
		});
	}

	// Joins OS, arch, type and variant with hyphens and lower-cases the result, giving the id
	// shared by an entry's radio and its label.
	static String toKey(UpdateDescriptor.MediaKey key) {
		return (key.os() + "-" + key.arch() + "-" + key.type() + "-" + key.variant()).toLowerCase();
	}
	
	static String toIcon(UpdateDescriptor.MediaOS os) {
		return switch(os) {
		case LINUX -> "fa-brands fa-linux";
		case WINDOWS -> "fa-brands fa-windows";
		case MACOS -> "fa-brands fa-apple";
		case UNIX -> "fa-brands fa-freebsd";
		// Any other OS gets a generic asterisk icon.
		default -> "fa-asterisk";
		};
	}
}
