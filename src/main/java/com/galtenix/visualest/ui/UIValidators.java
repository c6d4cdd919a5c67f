/*
 * Attaches ControlsFX validation to four text fields fetched by id from the UINodes singleton: the
 * CSR subject, the CSR SANs, the host and the port. Each field gets its own ValidationSupport. The
 * lambda validators delegate to the private checks below, which turn any parse or range failure
 * into false instead of letting it escape. The fields must already be available from UINodes when
 * addValidators is called.
 */
package com.galtenix.visualest.ui;

import javafx.scene.control.TextField;

import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class UIValidators {
	static public void addValidators() {
		UINodes uiNodes = UINodes.getInstance();

		TextField textFieldCSRSubject = uiNodes.getTextField("textFieldCSRSubject");
		ValidationSupport validationCsrSubject = new ValidationSupport();
		// The true flag marks the subject as required. fromErrorIf reports an error only when its
		// condition holds, so any value the subject parser accepts passes.
		validationCsrSubject.<String>registerValidator(textFieldCSRSubject, true, (control, newValue) -> ValidationResult.fromErrorIf(
				textFieldCSRSubject, "Incorrent SAN value", !isCsrSubjectDNValueValid(newValue)));

		TextField textFieldCsrSan = uiNodes.getTextField("textFieldCsrSan");
		ValidationSupport validationCsrSan = new ValidationSupport();
		// This field is registered as not required. Unlike the subject check, a blank value goes
		// straight to the SAN parser, so whether it passes depends on that parser.
		validationCsrSan.<String>registerValidator(textFieldCsrSan, false,
				(control, newValue) -> ValidationResult.fromErrorIf(textFieldCsrSan, "Incorrent SAN value",
						!isCsrSansValueValid(newValue)));

		TextField textFieldFQDN = uiNodes.getTextField("textFieldFQDN");
		ValidationSupport validationFQDN = new ValidationSupport();
		// Only emptiness is checked here; the text is not parsed.
		validationFQDN.registerValidator(textFieldFQDN, true, Validator.createEmptyValidator("URL is required"));

		TextField textFieldPort = uiNodes.getTextField("textFieldPort");
		ValidationSupport validationPort = new ValidationSupport();
		// Example: "443" passes, "0" and "70000" fail the range, and "abc" fails parsing.
		validationPort.<String>registerValidator(textFieldPort, true,
				(control, newValue) -> ValidationResult.fromErrorIf(textFieldPort, "Port must be between 1 and 65535",
						!UIValidators.isValueIntegerBetween(newValue, 1, 65535)));
	}

	/**
	 * Any parse failure counts as invalid, including a null value or surrounding spaces. Both
	 * bounds are inclusive, so "1" and "65535" pass.
	 */
	private static boolean isValueIntegerBetween(String value, int minValue, int maxValue) {
		try {
			int intValue = Integer.parseInt(value);
			if (intValue < minValue || intValue > maxValue) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static boolean isOptionalValueIntegerBetween(String value, int minValue, int maxValue) {
		if (value == null || value.isBlank()) {
			return true;
		}
		return isValueIntegerBetween(value, minValue, maxValue);
	}

	/**
	 * Valid exactly when UIUtils.getCsrSansAsObservableList parses the text without throwing; the
	 * parsed list is discarded.
	 */
	private static boolean isCsrSansValueValid(String sans) {
		try {
			UIUtils.getCsrSansAsObservableList(sans);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * A null or blank subject is rejected before parsing. Otherwise it is valid when the subject
	 * parser does not throw.
	 */
	private static boolean isCsrSubjectDNValueValid(String csrSubjectDN) {
		if (csrSubjectDN == null || csrSubjectDN.isBlank()) {
			return false;
		}
		try {
			UIUtils.getCsrSubjectDNAsObservableList(csrSubjectDN);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
