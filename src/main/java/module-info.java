/**
 * Declares the application module. Only the root package is exported. The transitive requires make
 * JavaFX, Bouncy Castle and ControlsFX readable to any module that reads this one.
 */
module com.galtenix.visualest.client {
	exports com.galtenix.visualest;
	
    requires transitive javafx.controls;
    requires javafx.fxml;
    requires transitive javafx.graphics;
    
	requires transitive org.bouncycastle.pkix;
	requires transitive org.bouncycastle.provider;
	requires org.bouncycastle.tls;
	requires javafx.base;
	requires com.google.gson;
	requires fx.gson;
	requires org.apache.commons.lang3;
	requires java.base;
	requires zip4j;	
	requires commons.csv;
	requires org.apache.commons.io;
	requires transitive org.controlsfx.controls;
	requires fontawesomefx;
	requires java.naming;
	requires com.google.common;
	requires org.update4j;
	
	// javafx.fxml needs reflective access to inject the private @FXML fields and call initialize.
	opens com.galtenix.visualest to javafx.fxml ;
	// The config packages are opened to Gson so it can serialize and deserialize fields by
	// reflection, and some to javafx.base as well.
	opens com.galtenix.visualest.config to javafx.base, com.google.gson;
	opens com.galtenix.visualest.config.bean to javafx.base, com.google.gson;
	opens com.galtenix.visualest.config.enums to com.google.gson;
	opens com.galtenix.visualest.ui.enums to com.google.gson;
	// These two opens name no target module, so these packages are opened to every module.
	opens com.galtenix.visualest.log;
	opens com.galtenix.visualest.ui;
}
