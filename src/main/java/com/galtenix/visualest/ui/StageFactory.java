package com.galtenix.visualest.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

/**
 * Keeps the stages of the application, so that nodes can be looked up in every open window.
 */
public class StageFactory {
    private static StageFactory instance = null;

    private final List<Stage> stages = new ArrayList<>();

    /**
     * Creates the single instance on first use. It is synchronized so two threads cannot each
     * create one.
     */
    public static synchronized StageFactory getInstance() {
        if (instance == null) {
            instance = new StageFactory();
        }
        return instance;
    }

    public void registerStage(Stage stage) {
        // Duplicates are ignored. Stages are never removed, so closed ones stay listed and are
        // only filtered out by getOpenStages.
        if (!stages.contains(stage)) {
            stages.add(stage);
        }
    }

    /**
     * @return the registered stages that are still showing
     */
    public List<Stage> getOpenStages() {
        // Returns a new list, so callers can change it without touching the registry.
        List<Stage> openStages = new ArrayList<>();
        for (Stage stage : stages) {
            if (stage.isShowing()) {
                openStages.add(stage);
            }
        }
        return openStages;
    }
}
