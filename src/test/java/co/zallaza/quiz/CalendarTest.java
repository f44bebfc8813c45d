/*
 * Exercises the calendar screen against the test server. It rebuilds every list row through the
 * adapter to check the order of month headers and dated news. It then checks that an item without
 * a link starts nothing, and that a linked item opens NewsActivity on the server's page.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import co.zallaza.quiz.activities.CalendarActivity;
import co.zallaza.quiz.activities.NewsActivity;
import co.zallaza.quiz.fc.peru.R;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest extends ServerTest {

    @Test
    public void calendarListsMonthsWithNewsAndOpensLinkedNews() throws Exception {
        CalendarActivity calendar = Screens.start(CalendarActivity.class, null);
        ListView list = calendar.findViewById(R.id.listView);
        // Rows arrive asynchronously from the server, so the test polls for up to 5000 ms.
        Screens.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Header rows have no date_text, so they contribute only their title, e.g. "Março";
            // news rows give "02/03 Inicio del Torneo Apertura".
            View row = list.getAdapter().getView(i, null, list);
            TextView date = row.findViewById(R.id.date_text);
            rows.add((date == null ? "" : date.getText() + " ") + ((TextView) row.findViewById(R.id.title)).getText());
        }
        // Each month header is followed by its news, and a month with no news still gets a header,
        // as "Junho" shows.
        assertEquals(List.of("Março", "02/03 Inicio del Torneo Apertura", "16/03 Clásico en el Estadio Nacional",
                "Abril", "09/04 Fecha de la Copa Libertadores", "27/04 Día del hincha",
                "Maio", "25/05 Final del Torneo Apertura", "Junho"), rows);

        // The last news of April has no link: tapping it opens nothing.
        assertTrue(list.performItemClick(null, 6, 6));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Position 1 is the first news row under the first header.
        assertTrue(list.performItemClick(list.getChildAt(1), 1, 1));
        Activity news = Screens.follow();
        assertTrue(news instanceof NewsActivity);
        String page = shadowOf((WebView) news.findViewById(R.id.webView)).getLastLoadedUrl();
        // The WebView receives the server base URL plus "/news/1", taken from the item's link.
        assertEquals(server.url() + "/news/1", page);
        // Fetching the page shows the server really serves that item's content.
        assertTrue(new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Inicio del Torneo Apertura"));
    }
}
