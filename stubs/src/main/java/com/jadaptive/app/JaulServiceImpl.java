/* Host stand-in for the update service: the update server can't be reached, so the descriptor is read from a local file. */
package com.jadaptive.app;

import com.jadaptive.plugins.jaul.JaulService;
import com.sshtools.jaul.UpdateDescriptor;
import com.sshtools.jaul.UpdateDescriptor.Media;
import com.sshtools.jaul.UpdateDescriptor.MediaArch;
import com.sshtools.jaul.UpdateDescriptor.MediaKey;
import com.sshtools.jaul.UpdateDescriptor.MediaOS;
import com.sshtools.jaul.UpdateDescriptor.MediaType;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaulServiceImpl implements JaulService {

	static Logger LOG = LoggerFactory.getLogger(JaulServiceImpl.class);

	/**
	 * The file named by the jaul.updates setting: one medium a line, "os arch type variant version
	 * url sha256", blank lines and # comments skipped. Empty when unset or unreadable.
	 */
	@Override
	public Optional<UpdateDescriptor> getUpdateDescriptor(String url) {
		var file = System.getProperty("jaul.updates");
		if (file == null)
			return Optional.empty();
		try {
			var media = new LinkedHashMap<MediaKey, Media>();
			for (var line : Files.readAllLines(Path.of(file))) {
				if (line.isBlank() || line.trim().startsWith("#"))
					continue;
				var f = line.trim().split("\\s+");
				media.put(new MediaKey(MediaOS.valueOf(f[0]), MediaArch.valueOf(f[1]), MediaType.valueOf(f[2]), f[3]),
						new Media(f[4], new URL(f[5]), f[6]));
			}
			return Optional.of(new UpdateDescriptor(media));
		} catch (IOException | RuntimeException e) {
			LOG.warn("Could not read update descriptor {} in place of {}.", file, url, e);
			return Optional.empty();
		}
	}
}
