package eu.draveto.wespice;

import android.content.res.AssetManager;
import android.widget.TabHost;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowViewGroup;

/** Host part: where Robolectric's own shadows differ from Android, these let the framework behave as on a device. */
public class HostShadows {
	/** TabHost runs its own code; Robolectric's ShadowTabHost only records the tabs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * An empty shadow adds no methods of its own, so TabSpec runs its real framework code, as
	 * TabHost does above.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** AssetManager.list gives the direct children of a folder, as on Android; Robolectric lists every file below it. */
	@Implements(AssetManager.class)
	public static class AssetList extends ShadowArscAssetManager14 {
		@Implementation
		protected static String[] nativeList(long ptr, String path) throws IOException {
			// Each name may hold several levels, such as "a/b.txt" and "a/c/d.txt"; both cut down
			// to "a".
			String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
			// A null listing stays null and is not turned into an empty array.
			if (all == null) return null;
			// The set drops repeats and keeps the order in which children are first seen.
			LinkedHashSet<String> children = new LinkedHashSet<>();
			for (String name : all) children.add(name.split("/")[0]);
			return children.toArray(new String[0]);
		}
	}
}
