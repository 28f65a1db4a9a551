// Stand-in for the host platform's tag history manager implementation (not in the repository): keeps annotations in memory.
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** A tag history with no stored values, whose annotations live in memory. */
public class MemoryTagHistoryManager implements TagHistoryManager {

    private final Map<UUID, Annotation> annotations = new ConcurrentHashMap<>();

    @Override
    public List<Annotation> queryAnnotations(List<? extends Path> paths, Date start, Date end, TypeFilter typeFilter) {
        Set<String> wanted = new HashSet<>();
        paths.forEach(p -> wanted.add(String.valueOf(p)));
        List<Annotation> found = new ArrayList<>();
        for (Annotation a : annotations.values()) {
            Date aEnd = a.getRangeEnd() != null ? a.getRangeEnd() : a.getRangeStart();
            if (wanted.contains(String.valueOf(a.getPath())) && typeFilter.matches(a.getType())
                && (end == null || a.getRangeStart() == null || !a.getRangeStart().after(end))
                && (start == null || aEnd == null || !aEnd.before(start))) {
                found.add(a);
            }
        }
        return found;
    }

    @Override
    public void storeAnnotations(List<Annotation> list) {
        for (Annotation a : list) {
            if (a.isDeleted()) {
                if (a.hasStorageId()) {
                    annotations.remove(a.getStorageId());
                }
            } else {
                if (!a.hasStorageId()) {
                    a.setStorageId(UUID.randomUUID());
                }
                annotations.put(a.getStorageId(), a);
            }
        }
    }
}
