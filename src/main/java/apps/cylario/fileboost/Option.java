package apps.cylario.fileboost;

/**
 * One row of a list or grid: a file, a friend, a group or a folder.
 */
public class Option {

	private String name, data, path, created, when, user, preview;
	private int type, news;
	private boolean highlight, is_private, selected = false;

	public Option(String name, String data, String path, int type, boolean highlight, int news, String created, String when, boolean is_private, String user, String preview) {
		this.name = name;
		this.data = data;
		this.path = path;
		this.type = type;
		this.highlight = highlight;
		this.news = news;
		this.created = created;
		this.when = when;
		this.is_private = is_private;
		this.user = user;
		this.preview = preview;
	}

	public Option(String name, String data, String path, int type) {
		this(name, data, path, type, false, 0, "", "", false, "", "");
	}

	public String getName() { return name; }
	public String getData() { return data; }
	public String getPath() { return path; }
	public int getType() { return type; }
	public boolean getHighlight() { return highlight; }
	public int getNews() { return news; }
	public String getCreated() { return created; }
	public String getWhen() { return when; }
	public boolean getPrivate() { return is_private; }
	public String getUser() { return user; }
	public String getPreview() { return preview; }

	public void setViewSelected() { selected = !selected; }
	public boolean getViewSelected() { return selected; }
}
