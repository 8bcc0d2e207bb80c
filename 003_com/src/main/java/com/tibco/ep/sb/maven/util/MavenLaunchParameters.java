package com.tibco.ep.sb.maven.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Contains information relevant to launching Maven.
 *
 */
public class MavenLaunchParameters {

    /**
     * Identifies the instance so that the caller and its callback can figure out
     * where the information came from.
     */
    private final String id;

    /**
     * Indicates any specific Maven behavior the caller wants to enforce by
     * providing system properties for this Maven call.
     */
    private final Map<String,String>properties;

    private final List<String> goals;

    private final List<String> options;

    public MavenLaunchParameters(String id,
            Map<String,String>properties,
            List<String>goals,
            URI uri,
            URI targetRepositoryURI)
    {
        // Properties and goals are copied here, so the caller's collections are never modified.
        this(id, new HashMap<String, String>(properties),
                new ArrayList<String>(goals),
                new ArrayList<String>());
        // These keys are put after the system-property merge, so they override both the caller's
        // entries and any picked up from system properties.
        this.properties.put("wagon.target", targetRepositoryURI.toString());
        this.properties.put("wagon.source", uri.toString());
    }

    MavenLaunchParameters(String id, Map<String, String> properties, String goal) {
        // Arrays.asList gives a fixed-size goal list, which getGoalList hands out as is.
        this(id, properties, Arrays.asList(goal), new ArrayList<String>());
    }

    MavenLaunchParameters(String id, Map<String, String> properties, List<String> goals, List<String> options) {
        this.id = id;
        this.goals = goals;
        this.options = new ArrayList<String>(options);
        // Either the given map itself or a new map merged with system properties; see MavenUtil.
        this.properties = MavenUtil.getMavenLaunchProperties(properties);
    }

    public String getId() {
        return id;
    }

    public void forEachLaunchProperty(BiConsumer<String, String> action) {
        this.properties.forEach(action);
    }

    public List<String> getGoalList() {
        return goals;
    }

    public List<String> getOptionList() {
        return options;
    }
}
