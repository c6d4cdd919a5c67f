package com.galtenix.visualest.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Pair;

/**
 * Access to the resources of the application and to the file system.
 */
public class FileUtils {
    /**
     * The leading slash makes getResource look from the classpath root instead of this package;
     * names are appended after the trailing slash.
     */
    private static final String RESOURCES_PATH = "/com/galtenix/visualest/resources/";

    private static final String CERT_IMAGE = "certificate.png";

    public static URL getFXMLFileURL(String fileName) {
        return getResourceURL(fileName);
    }

    /**
     * @return the URL of the style sheet as a string, as the style sheet lists of JavaFX take it.
     */
    public static String getCSSFilePath(String fileName) {
        return getResourceURL(fileName).toExternalForm();
    }

    public static Image getImage(String fileName) {
        return new Image(getResourceURL(fileName).toExternalForm());
    }

    /**
     * @return the text of a resource file, e.g. a licence
     */
    public static String getResourceText(String fileName) throws IOException {
        try (InputStream in = getResourceURL(fileName).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * @param size width and height of the picture
     * @return a new view of the certificate picture
     */
    public static ImageView getCertImage(int size) {
        // The picture is decoded at the requested size instead of being scaled down from full
        // size.
        ImageView imageView = new ImageView(new Image(getResourceURL(CERT_IMAGE).toExternalForm(), size, size, true, true));
        imageView.setFitWidth(size);
        imageView.setFitHeight(size);
        return imageView;
    }

    /**
     * @return the name with every character that a file system may refuse replaced, followed by the extension.
     */
    public static String getValidFileName(String name, String extension) {
        // Trimming comes after the replacement, e.g. "CN=Test/1" with "pem" gives "CN=Test_1.pem";
        // "  " trims to empty.
        String validName = name.replaceAll("[^a-zA-Z0-9 ._=@-]", "_").trim();
        if (validName.isEmpty()) {
            validName = "certificate";
        }
        return String.format("%s.%s", validName, extension);
    }

    /**
     * Runs a command of the operating system.
     *
     * @return the exit code and what the command printed
     */
    public static Pair<Integer, String> executeCommand(String command) {
        try {
            // The command is split on single spaces: no argument can contain a space, and two
            // spaces give an empty argument. Error output goes into the same stream.
            Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The output is drained before waitFor(), because a process can block once its output
            // buffer is full.
            process.getInputStream().transferTo(output);
            // toString() decodes with the platform default charset.
            return new Pair<>(process.waitFor(), output.toString());
        } catch (IOException e) {
            // -1 with the exception message stands for a command that could not run.
            return new Pair<>(-1, e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored for code further up the stack.
            Thread.currentThread().interrupt();
            return new Pair<>(-1, e.getMessage());
        }
    }

    private static URL getResourceURL(String fileName) {
        URL url = FileUtils.class.getResource(RESOURCES_PATH + fileName);
        // A missing resource fails here instead of returning null to callers.
        if (url == null) {
            throw new IllegalArgumentException(String.format("Resource '%s' not found.", fileName));
        }
        return url;
    }
}
