package com.galtenix.visualest.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenix.visualest.config.bean.SanEntry;
import com.galtenix.visualest.config.enums.SanType;
import com.galtenix.visualest.exception.InvalidURLException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules of the text fields of the window: SANs, Subject DN and the EST URL.
 */
public class UIUtilsTest {

    /**
     * Entries are compared by their toString form, TYPE=value, so a change to that form changes
     * every expected list below.
     */
    private static List<String> sans(String text) {
        return UIUtils.getCsrSansAsObservableList(text).stream().map(Object::toString).toList();
    }

    private static List<String> subject(String text) {
        return UIUtils.getCsrSubjectDNAsObservableList(text).stream().map(Object::toString).toList();
    }

    @Test
    void sansAreReadWithTheirTypeOrAsDnsAndBadEntriesAreRefused() {
        // Both ',' and ';' separate entries; the type is case-blind and may end in '=' or ':';
        // spaces around it are trimmed; a bare value becomes DNS; the empty entry between ",," is
        // dropped.
        assertEquals(List.of("DNS=a.example.org", "IP=10.0.0.1", "DNS=b.example.org", "EMAIL=x@example.org"),
                sans("DNS=a.example.org, ip:10.0.0.1; b.example.org,, EMAIL = x@example.org"));
        // Blank input gives an empty list, not an error.
        assertTrue(sans(" ").isEmpty());
        // the first delimiter ends the type: the value may hold more, as an IPv6 address or a URI does
        assertEquals(List.of("IP=2001:db8::1"), sans("IP:2001:db8::1"));
        // An unknown type is refused with IllegalArgumentException rather than read as a DNS
        // value.
        assertThrows(IllegalArgumentException.class, () -> sans("FOO=x"));
    }

    @Test
    void sanTypeWithoutValueIsSkipped() {
        // A type with an empty value is dropped without an error, and the entries after it are
        // still read.
        assertEquals(List.of("IP=10.0.0.1"), sans("DNS=, IP=10.0.0.1"));
    }

    @Test
    void everySanTypeThatTheDialogOffersIsReadBack() {
        // Each SanType needs a value here: for a type missing from the map, get gives null.
        Map<String, String> values = Map.of("DNS", "device.example.org", "IP", "10.0.0.1", "EMAIL", "x@example.org",
                "URI", "https://device.example.org/", "RID", "1.2.3.4");
        for (SanType type : SanType.values()) {
            String entry = new SanEntry(type, values.get(type.getName())).toString();
            assertEquals(List.of(entry), sans(entry));
        }
    }

    @Test
    void subjectIsReadWithItsTypesOrAsCnAndBadEntriesAreRefused() {
        // A bare value becomes CN, and the type may end in ':' as for SANs.
        assertEquals(List.of("CN=device", "O=Example", "CN=plain"), subject("CN=device, o:Example; plain"));
        // null gives an empty list, not a NullPointerException.
        assertTrue(subject(null).isEmpty());
        // Only the first delimiter ends the type, so ": " stays inside the value.
        assertEquals(List.of("O=Example: Lab"), subject("O=Example: Lab"));
        assertThrows(IllegalArgumentException.class, () -> subject("XX=1"));
    }

    @Test
    void estUrlPutsThePortAfterTheHostAndTheLabelAtTheEnd() {
        // The scheme is dropped, and the port goes right after the host; the label path is
        // appended only when the flag is true.
        assertEquals("est.example.org:8443/.well-known/est/alpha", UIUtils.getServerEstUrl("https://est.example.org", 8443, "alpha", true));
        assertEquals("est.example.org:8443", UIUtils.getServerEstUrl("https://est.example.org", 8443, "alpha", false));
        // A path after the host is kept, and the port goes in front of it.
        assertEquals("est.example.org:443/est/.well-known/est/x", UIUtils.getServerEstUrl("https://est.example.org/est", 443, "x", true));
        // Surrounding spaces are trimmed, and an empty label with the flag false adds nothing.
        assertEquals("est.example.org:443", UIUtils.getServerEstUrl(" est.example.org ", 443, "", false));
        // A port typed into the URL as well as given apart is refused.
        assertThrows(IllegalArgumentException.class, () -> UIUtils.getServerEstUrl("https://est.example.org:8443", 443, "", true));
        // Empty input and a space inside the host give InvalidURLException, unlike the
        // IllegalArgumentException of a second port.
        assertThrows(InvalidURLException.class, () -> UIUtils.getServerEstUrl("", 443, "", true));
        assertThrows(InvalidURLException.class, () -> UIUtils.getServerEstUrl("est example", 443, "", true));
    }

    @Test
    void estUrlOfHostWithPathWithoutSchemePutsThePortAfterTheHost() {
        assertEquals("estdev.example.com:8080/est/.well-known/est/onprem", UIUtils.getServerEstUrl("estdev.example.com/est", 8080, "onprem", true));
    }
}
