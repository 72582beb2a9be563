/**
 * Game-wide constants; Level compares stage with stageCount - 1 to find the last stage.
 */
public final class Config {

    // Stages 0-9: areas of 4, 4 and 2 sections.
    public static final byte stageCount = 10;
}
