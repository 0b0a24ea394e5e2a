package com.nordeto.simplecast.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.ui.MediaBrowserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stands in for the phone's launcher for stubs/start (not a test; run only by -Dtest=Start): opens
 * the app's launcher activity on the host with the folder of host.folder as the phone's storage,
 * lets it run for host.seconds, then prints what the screen shows and the receivers the cast
 * button would list, and writes target/start.png when Robolectric draws natively.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.install(new File(System.getProperty("host.folder", "src/test/resources/media")).getAbsoluteFile());
        // Robolectric.buildActivity given only a class hands the activity an intent that names its
        // class and nothing else, while a phone's launcher sends ACTION_MAIN with
        // CATEGORY_LAUNCHER; setup() then takes the activity through create, start, resume and
        // visible in one synchronous call.
        MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
        // discovery and loading run meanwhile
        Host.idleUntil(() -> false, 1000 * Long.getLong("host.seconds", 5));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (open)" : ""));
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // only the open page's fragment is resumed
            if (fragment.isResumed() && fragment.getView() != null && fragment.getView().getParent() == pager) {
                RecyclerView items = find(fragment.getView(), RecyclerView.class);
                if (items != null && items.isShown()) {
                    for (int i = 0; i < items.getChildCount(); i++) {
                        System.out.println("Item: " + texts(items.getChildAt(i), new ArrayList<>()));
                    }
                } else {
                    System.out.println("Shows: " + texts(fragment.getView(), new ArrayList<>()));
                }
            }
        }

        MenuItem castButton = toolbar.getMenu().findItem(R.id.media_route_menu_item);
        MediaRouteSelector selector = ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(castButton)).getRouteSelector();
        // the routes the cast button's chooser lists
        int receivers = 0;
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(activity).getRoutes()) {
            if (!route.isDefaultOrBluetooth() && route.isEnabled() && route.matchesSelector(selector)) {
                System.out.println("Receiver: " + route.getName()
                        + (route.getDescription() != null ? " (" + route.getDescription() + ")" : ""));
                receivers++;
            }
        }
        System.out.println("Receivers found: " + receivers);

        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } else {
            System.out.println("Screenshot: skipped (Robolectric's native graphics do not load here)");
        }
    }

    /** The first view of the class in the tree, depth first; the tests look views up this way too. */
    public static <T extends View> T find(View view, Class<T> viewClass) {
        if (viewClass.isInstance(view)) {
            return viewClass.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), viewClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<CharSequence> texts(View view, List<CharSequence> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
