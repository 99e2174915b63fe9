/*
 * Tests WebCam_Viewer by acting as its browser host. serve() starts an HTTP server on a free
 * loopback port, which answers any path ending in .ini with the ini text and every other path with
 * a red 320x240 JPEG, recording each requested path in asked. viewer() builds a viewer behind
 * proxy stub and context objects that supply named parameters and capture showDocument URLs, and
 * started() adds init and start. Tests then poll viewer fields with waitFor or render the viewer
 * with draw, and close() stops every created viewer before releasing held responses and stopping
 * the server.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Does the host's part (stub, init, start, stop) against a small web cam server on 127.0.0.1. */
public class WebCam_ViewerTest {
	HttpServer server;
	String base;
	byte[] frame;
	String ini = "Frame Size=320x240\n";
	/**
	 * Server handler threads append to this while test threads read it, so a copy-on-write list is
	 * used.
	 */
	List<String> asked = new CopyOnWriteArrayList<String>();
	/**
	 * Counting this down once lets every held response send its last two bytes; close() also
	 * counts it down so no handler keeps waiting.
	 */
	CountDownLatch release = new CountDownLatch(1);
	List<WebCam_Viewer> viewers = new ArrayList<WebCam_Viewer>();
	/**
	 * Holds the last URL passed to showDocument on the proxy context and stays null until then.
	 */
	URL shown;

	@Before
	public void serve() throws Exception {
		BufferedImage red = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 320, 240);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(red, "jpg", jpeg);
		frame = jpeg.toByteArray();
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each request its own thread, so a held handler waiting up to three
		// seconds does not stall other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			asked.add(path);
			byte[] body = path.endsWith(".ini") ? ini.getBytes() : frame;
			boolean held = path.startsWith("/held");
			// A length of 0 asks for a chunked body, because a held frame is written in two parts
			// instead of against a fixed length.
			x.sendResponseHeaders(200, held ? 0 : body.length);
			OutputStream out = x.getResponseBody();
			try {
				// a held frame sends all but its end marker, then the rest once released
				out.write(body, 0, held ? body.length - 2 : body.length);
				out.flush();
				// If no release arrives within three seconds, the tail is skipped and the body
				// closes without its end marker.
				if (held && release.await(3, TimeUnit.SECONDS)) out.write(body, body.length - 2, 2);
				out.close();
			} catch (Exception e) {}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void close() {
		// Viewers stop before the release and the server shutdown, so no new requests reach a
		// stopping server.
		for (WebCam_Viewer v : viewers) v.stop();
		release.countDown();
		server.stop(0);
	}

	WebCam_Viewer viewer(String... params) throws Exception {
		final Map<String, String> p = new HashMap<String, String>();
		// Parameters come as name/value pairs, and an odd count throws on params[i + 1]; unknown
		// names later read back as null.
		for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
		final AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { AppletContext.class }, (o, m, a) -> {
					if (m.getName().equals("showDocument")) shown = (URL) a[0];
					return null;
				});
		final URL codeBase = new URL(base);
		WebCam_Viewer v = new WebCam_Viewer();
		v.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { AppletStub.class }, (o, m, a) -> {
					switch (m.getName()) {
					case "isActive": return true;
					case "getParameter": return p.get(a[0]);
					case "getAppletContext": return context;
					case "appletResize": return null;
					// Every other stub method, such as getCodeBase or getDocumentBase, answers
					// with the test server's base URL.
					default: return codeBase;
					}
				}));
		// The size matches the 400x340 canvas that draw renders into.
		v.setSize(400, 340);
		viewers.add(v);
		return v;
	}

	WebCam_Viewer started(String... params) throws Exception {
		WebCam_Viewer v = viewer(params);
		v.init();
		v.start();
		return v;
	}

	static BufferedImage draw(WebCam_Viewer v) {
		BufferedImage view = new BufferedImage(400, 340, BufferedImage.TYPE_INT_RGB);
		Graphics g = view.getGraphics();
		v.update(g);
		g.dispose();
		return view;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and fails with "timed out" after six seconds.
		long deadline = System.currentTimeMillis() + 6000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	static String nothingListens() throws IOException {
		// The port is bound and closed again, so nothing is expected to listen there and
		// connections to it are refused.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		s.close();
		return "http://127.0.0.1:" + s.getLocalPort() + "/";
	}

	static boolean isRed(int rgb) {
		Color c = new Color(rgb);
		// The loose thresholds allow for the colour shifts that JPEG compression causes in the
		// served red frame.
		return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
	}

	@Test
	public void liveViewShowsTheNewestServedFrame() throws Exception {
		WebCam_Viewer v = started("IMAGECODEBASE", base);
		// The test waits until capture0.jpg has been requested at least twice, which shows that
		// polling repeats.
		waitFor(() -> asked.lastIndexOf("/capture0.jpg") > asked.indexOf("/capture0.jpg") && v.imageJPEG != null);
		assertTrue(v.receivedAnswerFromServer);
		waitFor(() -> draw(v) != null && v.imageW == 320 && v.imageH == 240);
	}

	@Test
	public void numberedFramesCycleBackToZero() throws Exception {
		started("IMAGECODEBASE", base, "IMAGE", "capture", "MAXIMAGES", "1", "FRAMEINTERVAL", "100");
		// Four requests cover the ini fetch plus three frames, and removing the ini path leaves
		// the frame order.
		waitFor(() -> asked.size() >= 4);
		List<String> frames = new ArrayList<String>(asked);
		frames.remove("/ViewerParams.ini");
		assertEquals("[/capture0.jpg, /capture1.jpg, /capture0.jpg]", frames.subList(0, 3).toString());
	}

	@Test
	public void framesComeFromPortOrImageCodeBase() throws Exception {
		WebCam_Viewer v = viewer("PORT", "8123");
		v.init();
		assertEquals("http://127.0.0.1:8123/", v.imageCodeBase);
		v = viewer("PORT", "8123", "IMAGECODEBASE", "http://cam.example/live/");
		v.init();
		assertEquals("http://cam.example/live/", v.imageCodeBase);
		v = viewer("MAXIMAGES", "many");
		// This click comes before init; the test then checks that the bad MAXIMAGES value is
		// logged as an init error at the current diagnostic position.
		v.mouseDown(null, 5, 5);
		v.init();
		assertTrue(v.diag_buffer[v.diag_Position].startsWith("Init Error"));
	}

	@Test
	public void colorPaintsAroundAndBorderOffDrawsTheImageBare() throws Exception {
		WebCam_Viewer v = started("IMAGECODEBASE", base, "COLOR", "#00FF00", "BORDER", "OFF");
		final BufferedImage[] drawn = new BufferedImage[1];
		// The loop waits until the pixel at the image origin is red, which shows that the frame,
		// not just the background, has been drawn.
		waitFor(() -> draw(v) != null && v.imageW == 320 && isRed((drawn[0] = draw(v)).getRGB(v.posX, v.posY)));
		BufferedImage view = drawn[0];
		assertEquals(Color.green.getRGB(), view.getRGB(0, 0));
		// With the border off, the pixel just left of the image is already the background colour.
		assertEquals(Color.green.getRGB(), view.getRGB(v.posX - 1, v.posY));
		assertTrue(isRed(view.getRGB(v.posX + 319, v.posY + 239)));
	}

	@Test
	public void serverFrameRateSetsTheFrameInterval() throws Exception {
		ini = "Frame Size=320x240\nServer Frame Rate=3000\n";
		WebCam_Viewer v = started("IMAGECODEBASE", base);
		waitFor(() -> v.serverFrameInterval == 3000);
	}

	@Test
	public void counterShowsTheRateInItsUnit() throws Exception {
		// Each case is the rate in its unit: 1000/500 = 2 per second, 60000/2000 = 30 per minute,
		// 3600000/120000 = 30 per hour.
		String[][] cases = { { "500", "2 fr/sec." }, { "2000", "30 fr/min." }, { "120000", "30 fr/hr." } };
		for (String[] c : cases) {
			WebCam_Viewer v = viewer("FRAMEINTERVAL", c[0]);
			v.init();
			draw(v);
			assertEquals(c[1], v.lastFrameRateStr);
		}
	}

	@Test
	public void failedRequestsGoOffLine() throws Exception {
		// A 1 ms interval lets many failures pile up before the first answer flag is checked.
		WebCam_Viewer v = started("IMAGECODEBASE", nothingListens(), "FRAMEINTERVAL", "1");
		waitFor(() -> v.receivedAnswerFromServer);
		v.stop();
		assertTrue(v.numberOfBadImages > 10);
		assertNull(v.imageJPEG);
		assertTrue(v.realFramesInterval >= 2048);
		BufferedImage view = draw(v);
		// The offline picture is checked 60 pixels into the image rectangle, with blue at its left
		// edge and magenta at its right.
		assertEquals(Color.blue.getRGB(), view.getRGB(v.posX + v.RectLeft + 2, v.posY + v.RectTop + 60));
		assertEquals(Color.magenta.getRGB(), view.getRGB(v.posX + v.RectLeft + v.imageW - 2, v.posY + v.RectTop + 60));
	}

	@Test
	public void backOffIsHeldAtTenSeconds() throws Exception {
		WebCam_Viewer v = viewer("IMAGECODEBASE", nothingListens());
		v.init();
		// Five synchronous failed requests must leave the interval at exactly 10000, with no
		// further growth.
		for (int i = 0; i < 5; i++) v.requestImage();
		assertEquals(10000, v.realFramesInterval, 0);
	}

	@Test
	public void cornerClickTogglesTheLastTwentyDiagnostics() throws Exception {
		WebCam_Viewer v = viewer();
		v.init();
		draw(v);
		v.mouseDown(null, v.posX + 5, v.posY + 5);
		assertTrue(v.diagMode);
		for (int i = 0; i < 25; i++) v.addDiagString("line " + i);
		assertEquals("line 5", v.diag_buffer[0]);
		assertEquals("line 24", v.diag_buffer[19]);
		v.mouseDown(null, v.posX + 5, v.posY + 5);
		assertFalse(v.diagMode);
	}

	@Test
	public void logoClickOpensTheVendorPage() throws Exception {
		WebCam_Viewer v = viewer();
		v.init();
		draw(v);
		v.mouseDown(null, v.posX + v.imageW - 20, v.posY + v.imageH + 30);
		assertEquals(new URL("http://www.vendor.example"), shown);
	}

	@Test
	public void stopClosesAnOpenImageStreamAndStartGoesOn() throws Exception {
		WebCam_Viewer v = started("IMAGECODEBASE", base, "IMAGE", "held.jpg");
		// The held request keeps its stream open, so it stays listed until stop closes it.
		waitFor(() -> v.listInStream.size() > 0);
		InputStream open = (InputStream) v.listInStream.elementAt(0);
		v.stop();
		try {
			// The read must fail, which proves stop closed the stream rather than only dropping
			// it.
			open.read();
			fail("the stream is still open");
		} catch (IOException expected) {}
		release.countDown();
		v.start();
		waitFor(() -> v.imageJPEG != null);
	}

	@Test
	public void frameIsCompleteOnlyOnceItsEndMarkerIsRead() throws Exception {
		// A 60 s interval keeps a second request from running alongside the held one.
		WebCam_Viewer v = started("IMAGECODEBASE", base, "IMAGE", "held.jpg", "FRAMEINTERVAL", "60000");
		// This offset means every byte but the two-byte end marker has been read.
		waitFor(() -> v.listReadOffset.size() > 0 && ((int[]) v.listReadOffset.elementAt(0))[0] == frame.length - 2);
		final long attempts = v.ReadAttempts;
		// Three more read attempts without an image show that the viewer keeps polling a frame
		// that lacks its marker and does not publish it.
		waitFor(() -> v.ReadAttempts > attempts + 2);
		assertNull(v.imageJPEG);
		release.countDown();
		waitFor(() -> v.imageJPEG != null);
	}
}
