package com.galtenix.visualest.ui.node;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * Toggle group exposing its selection as a bindable value, stored in each toggle's user data.
 */
public class ToggleGroupValue<T> extends ToggleGroup {

	public ToggleGroupValue() {
		super();
		construct();
	}

	/** Keeps the value property in sync with the selected toggle */
	private void construct() {
		selectedToggleProperty().addListener(new InvalidationListener() {
			public void invalidated(Observable toggleProperty) {
				Toggle lToggle = selectedToggleProperty().get();
				if (lToggle == null) {
					valueObjectProperty.set(null);
				} else {
					// Unchecked cast: user data is assumed to be a T stored through add().
					T lValue = (T) lToggle.getUserData();
					valueObjectProperty.set(lValue);
				}
			}
		});
	}

	/** Adds a toggleButton and associates the given value with it */
	public void add(Toggle toggle, T value) {
		toggle.setToggleGroup(this);
		toggle.setUserData(value);
	}

	/** -FX- property wrapping the selected value, that should also be bindable */
	public ObjectProperty<T> valueProperty() {
		return valueObjectProperty;
	}

	/** Internal value accessor */
	private final ObjectProperty<T> valueObjectProperty = new SimpleObjectProperty<T>(this, "value", null) {
		@Override
		public void set(T value) {
			// The value is stored first; selecting a toggle fires the listener, which sets the
			// same value again.
			super.set(value);
			if (value == null) {
				selectToggle(null);
			} else {
				// Only the first toggle with equal user data is selected; with no match the value
				// changes but the selection stays.
				for (Toggle lToggle : getToggles()) {
					if ((lToggle.getUserData() != null) && lToggle.getUserData().equals(value)
							&& getSelectedToggle()!=lToggle) {// Prevent StackOverFlow
						selectToggle(lToggle);
						break;
					}
				}
			}
		}
	};

	/** value getter */
	public T getValue() {
		return valueObjectProperty.getValue();
	}

	/** value setter */
	public void setValue(T value) {
		valueObjectProperty.setValue(value);
	}

	/** convenience setter for a single line configuration of a toggleGroupValue */
	public ToggleGroupValue<T> withValue(T value) {
		setValue(value);
		return this;
	}

}
