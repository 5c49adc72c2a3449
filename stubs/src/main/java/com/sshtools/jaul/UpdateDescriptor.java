/* Stand-in for the update library's descriptor: the downloadable media of one release. */
package com.sshtools.jaul;

import java.net.URL;
import java.util.Map;

public class UpdateDescriptor {

	public enum MediaOS {
		WINDOWS, MACOS, LINUX, UNIX, OTHER
	}

	public enum MediaArch {
		X86, X86_64, AARCH64
	}

	public enum MediaType {
		INSTALLER, ARCHIVE, DEB, RPM
	}

	public record MediaKey(MediaOS os, MediaArch arch, MediaType type, String variant) {
	}

	public record Media(String version, URL url, String sha256Sum) {
	}

	private final Map<MediaKey, Media> mediaUrls;

	public UpdateDescriptor(Map<MediaKey, Media> mediaUrls) {
		this.mediaUrls = mediaUrls;
	}

	public Map<MediaKey, Media> getMediaUrls() {
		return mediaUrls;
	}
}
