package com.galtenix.visualest.ui.node;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import javafx.scene.Cursor;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

/**
 * Skin of a password field that masks its text, with an eye at the right that shows the text while it is on.
 */
public class PeekablePasswordFieldSkin extends TextFieldSkin {

	/* A plain field: maskText() is called by the constructor of TextFieldSkin, before any initializer of this class. */
	private boolean peeking;

	/* GlyphsDude's text glyph: the FontAwesomeIconView of fontawesomefx 8.9 needs CSS classes that JavaFX 9+ lacks. */
	private final Text eyeIcon = GlyphsDude.createIcon(FontAwesomeIcon.EYE, "13px");

	private final StackPane eye = new StackPane(eyeIcon);

	public PeekablePasswordFieldSkin(PeekablePasswordField field) {
		super(field);

		// At least 22 wide, so the eye stays clickable when space is short.
		eye.getStyleClass().add("peek-eye");
		eye.setCursor(Cursor.HAND);
		eye.setMinWidth(22);
		Tooltip.install(eye, new Tooltip("Show or hide the text"));
		// The press is consumed, so it does not reach the field and move the caret or start a
		// selection.
		eye.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
			setPeeking(!peeking);
			event.consume();
		});
		getChildren().add(eye);
	}

	/**
	 * Shows the text in plain (true) or masked (false).
	 */
	private void setPeeking(boolean peeking) {
		this.peeking = peeking;
		eyeIcon.setText((peeking ? FontAwesomeIcon.EYE_SLASH : FontAwesomeIcon.EYE).characterToString());

		// setting the text again makes the skin display it anew, through maskText()
		PeekablePasswordField field = (PeekablePasswordField) getSkinnable();
		// Anchor and caret are read before setText and put back after it, so the selection
		// survives the redisplay.
		int anchor = field.getAnchor();
		int caret = field.getCaretPosition();
		field.setText(field.getText());
		field.selectRange(anchor, caret);
	}

	@Override
	protected String maskText(String txt) {
		if (peeking) {
			return txt;
		}
		return super.maskText(txt);
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		// The eye gets its preferred width at the right, and the text gets the rest. For example,
		// w = 200 and an eye of 22 give text 178 wide, with the eye at x + 178.
		double eyeWidth = snapSizeX(eye.prefWidth(h));
		super.layoutChildren(x, y, w - eyeWidth, h);
		eye.resizeRelocate(x + w - eyeWidth, y, eyeWidth, h);
	}

	/* Not from the positions of the children, which follow the width: that would let the field only grow. */
	@Override
	protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
		// At this minimum, the content width is two eye widths: one for the eye and one for the
		// text.
		return leftInset + 2 * snapSizeX(eye.prefWidth(height)) + rightInset;
	}

	@Override
	protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
		// The field's own preferred width plus the eye, so the text keeps its preferred room
		// beside the eye.
		return super.computePrefWidth(height, topInset, rightInset, bottomInset, leftInset) + snapSizeX(eye.prefWidth(height));
	}
}
