/*
 * Checks, through assertions only, the equality, hash and null rules of Event, ProductData and
 * Encoding, and what an anonymous NativeAdMapper keeps. Robolectric supplies the Android classes,
 * such as View, that the mapper's methods take.
 */
package it.mic.rassegnastampalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.ads2.NativeAdMapper;
import app.events.Encoding;
import app.events.Event;
import app.events.Priority;
import app.events.ProductData;

/** The equality and null rules of the app.events value types and of NativeAdMapper. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void valoriDegliEventi() {
        // The payload-only and product-data factories both leave DEFAULT priority; only the named
        // factory raises it to HIGHEST.
        assertEquals(Priority.DEFAULT, Event.ofPayload("a").getPriority());
        assertEquals(Priority.DEFAULT, Event.ofPayloadAndProductData("a", ProductData.of(3)).getPriority());
        assertEquals(Priority.HIGHEST, Event.ofPayloadHighestPriority("a").getPriority());
        // A null payload fails at once with NullPointerException rather than building an event.
        assertThrows(NullPointerException.class, () -> Event.ofPayload(null));

        // equal events, with null code and null product data on both sides
        Event uno = Event.ofPayload("a");
        Event due = Event.ofPayload("a");
        assertEquals(uno, due);
        assertEquals(uno.hashCode(), due.hashCode());
        // Priority takes part in equality, so the same payload at HIGHEST differs; product data
        // does too, even with the same payload.
        assertNotEquals(uno, Event.ofPayloadHighestPriority("a"));
        assertNotEquals(uno, Event.ofPayloadAndProductData("a", ProductData.of(3)));
        assertEquals(Event.ofPayloadAndProductData("a", ProductData.of(3)),
                Event.ofPayloadAndProductData("a", ProductData.of(3)));

        // a product id may be null, and two null ids are equal
        assertEquals(ProductData.of(null), ProductData.of(null));
        // Two null ids must also hash alike, or equal ProductData values would land in different
        // hash buckets.
        assertEquals(ProductData.of(null).hashCode(), ProductData.of(null).hashCode());
        assertNotEquals(ProductData.of(null), ProductData.of(1));
        assertEquals(Event.ofPayloadAndProductData("a", ProductData.of(null)),
                Event.ofPayloadAndProductData("a", ProductData.of(null)));

        // encodings are equal by name only; a null name is rejected
        assertEquals(Encoding.of("proto"), Encoding.of("proto"));
        assertEquals(Encoding.of("proto").hashCode(), Encoding.of("proto").hashCode());
        assertNotEquals(Encoding.of("proto"), Encoding.of("json"));
        assertThrows(NullPointerException.class, () -> Encoding.of(null));
    }

    @Test
    public void mapperTieneLaListaDataEGliExtra() {
        // Only trackViews is overridden, with an empty body; the extras and images come from the
        // base class.
        NativeAdMapper mapper = new NativeAdMapper() {
            @Override
            public void trackViews(View view, Map views, Map otherViews) {
            }
        };
        assertNotNull(mapper.getExtras());
        mapper.getExtras().putString("chiave", "valore");
        assertEquals("valore", mapper.getExtras().getString("chiave"));

        // The list is filled after setImages and assertSame then holds, so the mapper keeps the
        // caller's own list and later additions show through getImages.
        List<String> immagini = new ArrayList<>();
        mapper.setImages(immagini);
        immagini.add("https://esempio.it/a.jpg");
        assertSame(immagini, mapper.getImages());
    }
}
