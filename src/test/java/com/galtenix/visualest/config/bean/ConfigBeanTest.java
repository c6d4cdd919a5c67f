package com.galtenix.visualest.config.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtenix.visualest.config.enums.SanType;
import com.galtenix.visualest.config.enums.SubjectDNEntryType;
import com.galtenix.visualest.ui.UIUtils;

import javafx.collections.FXCollections;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;

/**
 * The lists of the SAN and Subject DN dialogs written back into the configuration.
 */
public class ConfigBeanTest {

    @Test
    void sansAndSubjectListsBecomeTextsThatReadBack() {
        ConfigBean config = new ConfigBean();
        config.setCsrSansAsObservableList(FXCollections.observableArrayList(new SanEntry(SanType.DNS, " "),
                new SanEntry(SanType.DNS, "a.example.org"), new SanEntry(SanType.IP, "10.0.0.1")));
        assertEquals("DNS=a.example.org, IP=10.0.0.1", config.getCsrSans());
        assertEquals(config.getCsrSans(), UIUtils.getCsrSansAsObservableList(config.getCsrSans()).stream()
                .map(Object::toString).reduce((a, b) -> a + ", " + b).get());

        config.setCsrSubjectDNAsObservableList(FXCollections.observableArrayList(new SubjectDNEntry(SubjectDNEntryType.CN, "device"),
                new SubjectDNEntry(SubjectDNEntryType.O, "Example")));
        assertEquals("CN=device, O=Example", config.getCsrSubject());
        assertEquals(new X500Name("CN=device,O=Example"), config.getCsrSubjectAsX500Name());

        config.setCsrSansAsObservableList(FXCollections.observableArrayList());
        assertEquals("", config.getCsrSans());
    }

    @Test
    void blankEntryBetweenOthersKeepsTheSeparator() {
        ConfigBean config = new ConfigBean();
        config.setCsrSansAsObservableList(FXCollections.observableArrayList(new SanEntry(SanType.DNS, "a.example.org"),
                new SanEntry(SanType.DNS, ""), new SanEntry(SanType.IP, "10.0.0.1")));
        assertEquals("DNS=a.example.org, IP=10.0.0.1", config.getCsrSans());
        config.setCsrSubjectDNAsObservableList(FXCollections.observableArrayList(new SubjectDNEntry(SubjectDNEntryType.CN, "device"),
                new SubjectDNEntry(SubjectDNEntryType.OU, " "), new SubjectDNEntry(SubjectDNEntryType.O, "Example")));
        assertEquals("CN=device, O=Example", config.getCsrSubject());
    }
}
