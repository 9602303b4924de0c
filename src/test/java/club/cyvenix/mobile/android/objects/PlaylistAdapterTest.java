/*
 * Checks how the playlist adapter orders and searches four tracks, two of which are stored as
 * favourites before the adapter is built. Each test reads the shown items back as an id list
 * through shown(), so every assertion compares ids in display order.
 */
package club.cyvenix.mobile.android.objects;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import club.cyvenix.mobile.android.database.FavoritesStore;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private PlaylistAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The favourites are stored before the adapter is created, so tracks "c" and "d" are
        // already favourites when they are added below.
        new FavoritesStore(app).addFavorite("c");
        new FavoritesStore(app).addFavorite("d");
        adapter = new PlaylistAdapter(app);
        adapter.addItem(new CyveNixFileInfo("a", "Zulu Song", "Cara Rock", (short) 3, null, 0, 0));
        adapter.addItem(new CyveNixFileInfo("b", "Alpha", "Bob", (short) 3, null, 0, 0));
        adapter.addItem(new CyveNixFileInfo("c", "Rock On", "Dan", (short) 3, null, 0, 0));
        adapter.addItem(new CyveNixFileInfo("d", "Bravo", "Eve", (short) 3, null, 0, 0));
    }

    /**
     * Walks positions 0 to getCount()-1 and casts each item to CyveNixFileInfo to read its id, so
     * only the items the adapter currently shows are collected.
     */
    private List<String> shown() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            ids.add(((CyveNixFileInfo) adapter.getItem(i)).getId());
        return ids;
    }

    @Test
    public void sortPutsFavouritesFirstThenTitlesInOrder() {
        adapter.sortItems();

        // The favourites come first, sorted by title: d ("Bravo") before c ("Rock On"). The rest
        // follow by title: b ("Alpha") before a ("Zulu Song").
        assertEquals(Arrays.asList("d", "c", "b", "a"), shown());
    }

    @Test
    public void filterMatchesTitleOrArtistFromAllTracksAndEmptyShowsAllSorted() {
        adapter.sortItems();

        // "rock" matches c by its title "Rock On" and a by its artist "Cara Rock", though both are
        // written with a capital R. The favourite c stays ahead of a.
        adapter.filter("rock");
        assertEquals(Arrays.asList("c", "a"), shown());

        // "b" was not in the "rock" result, so this filter searches all tracks again rather than
        // narrowing the previous result.
        adapter.filter("lph");
        assertEquals(Arrays.asList("b"), shown());

        adapter.filter("");
        assertEquals(Arrays.asList("d", "c", "b", "a"), shown());
    }
}
