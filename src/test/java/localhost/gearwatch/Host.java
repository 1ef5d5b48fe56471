package localhost.gearwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the system's part for the tests: site pages to serve, and the services the app starts. */
public final class Host {

	/** Copies the test's site pages into dir, where a test may change them, and returns dir. */
	public static Path sites(Path dir) throws Exception {
		Path from = Paths.get(Host.class.getResource("/sites").toURI());
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = dir.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) Files.createDirectories(to);
				else Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return dir;
	}

	/** Changes a served page, as the site would. */
	public static void edit(Path root, String file, String from, String to) throws Exception {
		Path page = root.resolve(file);
		Files.write(page, new String(Files.readAllBytes(page), "UTF-8").replace(from, to).getBytes("UTF-8"));
	}

	/** Runs each service that the app started, as the system would, until none is left. */
	public static void runStartedServices() throws Exception {
		Intent intent;
		// broadcasts reach the app's receivers through the main looper
		while ((intent = nextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(type, intent).create().get();
			type.getMethod("onHandleIntent", Intent.class).invoke(service, intent);
		}
	}

	private static Intent nextStartedService() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}
}
