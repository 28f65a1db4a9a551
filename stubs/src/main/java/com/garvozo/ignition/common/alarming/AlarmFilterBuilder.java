// Stand-in for the host platform's com.garvozo.ignition.common.alarming.AlarmFilterBuilder (not in the repository).
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Builds an AlarmFilter. A null filter argument adds no condition. Path filters take wildcard patterns
 * ('*' matches any text) and hold when any pattern matches.
 */
public class AlarmFilterBuilder {

    private final List<Predicate<AlarmEvent>> conditions = new ArrayList<>();
    private boolean allowShelved;
    private boolean includeSystem = true;
    private boolean includeData;

    public AlarmFilterBuilder eventIdFilter(String id, ComparisonOperator operator) {
        conditions.add(e -> operator.matches(e.getId(), id));
        return this;
    }

    public AlarmFilterBuilder providerFilter(String[] providers) {
        return addPathFilter(providers, e -> provider(e.getSource()));
    }

    public AlarmFilterBuilder sourceFilter(String[] sources) {
        return addPathFilter(sources, e -> e.getSource() == null ? null : e.getSource().toString());
    }

    public AlarmFilterBuilder displayPathThenSourceFilter(String[] paths) {
        return addPathFilter(paths, AlarmEvent::getDisplayPathOrSource);
    }

    public AlarmFilterBuilder isState(AlarmState[] states) {
        if (states != null) {
            List<AlarmState> list = Arrays.asList(states);
            conditions.add(e -> list.contains(e.getState()));
        }
        return this;
    }

    public AlarmFilterBuilder isPriority(AlarmPriority[] priorities) {
        if (priorities != null) {
            List<AlarmPriority> list = Arrays.asList(priorities);
            conditions.add(e -> list.contains(e.get(CommonAlarmProperties.Priority)));
        }
        return this;
    }

    public AlarmFilterBuilder betweenDates(Date start, Date end) {
        conditions.add(e -> {
            Date time = e.get(CommonAlarmProperties.EventTime);
            return time == null || ((start == null || !time.before(start)) && (end == null || !time.after(end)));
        });
        return this;
    }

    public AlarmFilterBuilder allowShelved() {
        allowShelved = true;
        return this;
    }

    public AlarmFilterBuilder includeSystem(Boolean include) {
        includeSystem = include == null || include;
        return this;
    }

    /** Keeps system events only when they were asked for with includeSystem. */
    public AlarmFilterBuilder filterSystem() {
        boolean keepSystem = includeSystem;
        conditions.add(e -> keepSystem || !Boolean.TRUE.equals(e.get(CommonAlarmProperties.IsSystemEvent)));
        return this;
    }

    public AlarmFilterBuilder includeData() {
        includeData = true;
        return this;
    }

    public AlarmFilter build() {
        return new AlarmFilter(conditions);
    }

    private AlarmFilterBuilder addPathFilter(String[] patterns, java.util.function.Function<AlarmEvent, String> value) {
        if (patterns != null) {
            List<Pattern> compiled = new ArrayList<>();
            for (String p : patterns) {
                compiled.add(Pattern.compile(Pattern.quote(p.trim()).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE));
            }
            conditions.add(e -> {
                String v = value.apply(e);
                return v != null && compiled.stream().anyMatch(c -> c.matcher(v).matches());
            });
        }
        return this;
    }

    private static String provider(QualifiedPath source) {
        if (source == null) {
            return null;
        }
        for (java.util.Map.Entry<String, String> part : source.getParts()) {
            if ("prov".equals(part.getKey())) {
                return part.getValue();
            }
        }
        return null;
    }
}
