package apps.cylario.fileboost;

import com.cylario.util.Support;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Support methods plus the file type icons of this app.
 */
public class SupportFB extends Support {

	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");
	private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "mid", "amr");
	private static final List<String> VIDEO = Arrays.asList("mp4", "avi", "3gp", "mkv", "mov", "wmv", "flv", "webm", "mpg", "mpeg");
	private static final List<String> TEXT = Arrays.asList("txt", "doc", "docx", "pdf", "odt", "rtf", "csv", "xml", "html", "htm", "xls", "xlsx", "ppt", "pptx");
	private static final List<String> ARCHIVES = Arrays.asList("zip", "rar", "7z", "tar", "gz", "bz2", "apk");

	public static int getExtensionDrawable(String ext) {
		ext = ext.toLowerCase(Locale.ENGLISH);
		if (IMAGES.contains(ext)) return R.drawable.type_image;
		if (AUDIO.contains(ext)) return R.drawable.type_audio;
		if (VIDEO.contains(ext)) return R.drawable.type_video;
		if (TEXT.contains(ext)) return R.drawable.type_text;
		if (ARCHIVES.contains(ext)) return R.drawable.type_archive;
		return R.drawable.type_other;
	}

	public static boolean isImage(String name) {
		return IMAGES.contains(getExtension(name).toLowerCase(Locale.ENGLISH));
	}
}
