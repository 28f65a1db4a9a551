/*
 * Builds a tag history binding from a binding's JSON config. It picks the historical variant when
 * the parsed config reports historical mode, and the real-time variant when it reports realtime
 * mode.
 */
package com.garvozo.perspective.gateway.binding.tag.history;

import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;
import com.garvozo.perspective.common.config.constants.TagHistoryBindingConstants;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.BindingFactory;

public class TagHistoryBindingFactory implements BindingFactory, TagHistoryBindingConstants {

    @Override
    public AbstractTagHistoryBinding create(
        BindingContext context,
        BindingConfig config
    ) throws ConfigurationException {

        TagHistoryBindingConfig tagHistoryBindingConfig = TagHistoryBindingConfig.fromJson(config.config);

        // Historical mode is checked first, so a config that reports both modes gets a historical
        // binding. A config that reports neither is rejected with a ConfigurationException.
        if (tagHistoryBindingConfig.isHistoricalMode()) {
            return new HistoricalTagHistoryBinding(context, tagHistoryBindingConfig);
        }
        else if (tagHistoryBindingConfig.isRealtimeMode()) {
            return new RealTimeTagHistoryBinding(context, tagHistoryBindingConfig);
        }
        else {
            throw new ConfigurationException("Start Date, End Date, and Most Recent config values are null");
        }

    }

}
