/*
 * Builds a case-insensitive registry of match functions: the five standard ones are registered
 * first, then the configured ones in array order. Each name is trimmed and stored lowercased,
 * while the names list keeps the trimmed spelling of the first function registered under each key.
 * ListProvider builds a fresh provider from a step's configured functions to offer those names as
 * choices.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.tasks.common.listValuesProviders.IListValuesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MatchFunctionProvider {

    /**
     * Keys are trimmed, lowercased names; a later function with an equal key replaces the earlier
     * one.
     */
    private final Map<String, IMatchFunction> registry = new HashMap<>();
    /**
     * Holds one entry per distinct key, in registration order, with the spelling first seen.
     */
    private final Collection<String> names = new ArrayList<>();

    public MatchFunctionProvider(MatchFunction[] mfds) {
        reg(StandardMatchFunction.EQUALITY);
        reg(StandardMatchFunction.EDISTANCE);
        reg(StandardMatchFunction.LEVENSHTEIN);
        reg(StandardMatchFunction.HAMMING);
        reg(StandardMatchFunction.JAROWINKLER);

        for (MatchFunction mfd : mfds) {
            reg(mfd);
        }
    }

    private void reg(IMatchFunction mf) {
        String name = StringUtil.trimToNull(mf.getName());
        // Blank or null names are skipped. Because put always stores, a function named " MyF " is
        // kept under "myf" and listed as "MyF"; a later "myf" replaces it in the map but adds no
        // second list entry.
        if (name != null && registry.put(name.toLowerCase(), mf) == null) {
            names.add(name);
        }
    }

    public IMatchFunction getMatchFunction(String name) {
        // A null name throws a NullPointerException here; otherwise the lookup trims and
        // lowercases the name as reg does, so " MYF" finds "myf".
        name = name.trim();
        return registry.get(name.toLowerCase());
    }

    public static class ListProvider implements IListValuesProvider {
        @Override
        public Collection<String> getValues(String snm, IProcessStepConfig ps, String pp) {
            // Any other step type gets an empty list.
            if (ps instanceof MdUnify) {
                MdUnify mdu = (MdUnify)ps;
                MatchFunctionProvider mfp = new MatchFunctionProvider(mdu.getMatchFunctions());
                return mfp.names;
            }
            return Collections.emptyList();
        }
    }

}
