// Stands in for the browser's applet host, which no browser or appletviewer provides on Java 17:
// it creates Cascade in a window, hands it its parameters, code base and context, and calls
// init() and start().
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletViewer implements AppletStub, AppletContext {
	private Map<String,String>	params = new HashMap<>();
	private Applet				applet;
	private URL					codeBase;
	private boolean				active;

	public static void main(String[] args) throws Exception {
		AppletViewer viewer = new AppletViewer();
		viewer.params.put("IMG_BACK", "back.png");
		viewer.params.put("IMG_TITLE", "title.png");
		// centres the 9 columns of 24 px spheres: (360 - 9*24) / 2
		viewer.params.put("OffX", "72");
		for (String arg_ : args) {
			int eq = arg_.indexOf('=');
			viewer.params.put(arg_.substring(0, eq), arg_.substring(eq + 1));
		}
		// the folder that Cascade.class and its images load from
		viewer.codeBase = new URL(Cascade.class.getResource("Cascade.class"), ".");

		Applet applet = new Cascade();
		viewer.applet = applet;
		applet.setStub(viewer);
		// a 72 px band above the board, 14 rows of 24 px, and the bottom line
		applet.setPreferredSize(new Dimension(360, 440));
		Frame frame = new Frame("Cascade");
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e_) {
				viewer.active = false;
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		// init() needs a displayable applet of its full size, and must run before the first paint
		frame.pack();
		applet.init();
		frame.setVisible(true);
		viewer.active = true;
		applet.start();
	}

	// AppletStub
	public boolean isActive() { return active; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name_) { return params.get(name_); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width_, int height_) { applet.setSize(width_, height_); }

	// AppletContext
	public AudioClip getAudioClip(URL url_) { return null; }
	public Image getImage(URL url_) { return Toolkit.getDefaultToolkit().getImage(url_); }
	public Applet getApplet(String name_) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url_) {}
	// where a browser would open the page
	public void showDocument(URL url_, String target_) { System.out.println(url_ + " " + target_); }
	public void showStatus(String status_) {}
	public void setStream(String key_, InputStream stream_) {}
	public InputStream getStream(String key_) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
