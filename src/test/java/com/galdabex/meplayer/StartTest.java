package com.galdabex.meplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TabWidget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void tabRootShowsFourTabsAndTheMovieTabListsBothVideos() throws Exception {
        storage.newFile("a.mp4");
        storage.newFile("a.smi");
        storage.newFile("b.mp4");
        AppHost.prepare(storage.getRoot());

        TabRoot root = AppHost.startTabRoot();

        TabWidget tabs = root.getTabHost().getTabWidget();
        assertEquals(4, tabs.getTabCount());
        ListView list = (ListView) TabGroupOne.group.getLocalActivityManager()
                .getActivity("List").findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        List<String> texts = AppHost.shownTexts(root.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Settings"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("a.mp4")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("b.mp4")));
    }
}
