/*
 * Builds a tag binding from a generic binding config by parsing its JSON into TagBindingConfig and
 * choosing a binding class by mode. DIRECT parses the path at once, INDIRECT passes the raw
 * template and its references for later resolution, and EXPRESSION compiles the path text as an
 * expression through the shared expression factory. Config and parse problems all surface from
 * create as ConfigurationException.
 */
package com.garvozo.perspective.gateway.binding.tag;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.BindingFactory;
import com.garvozo.perspective.gateway.binding.AbstractBinding;
import com.garvozo.perspective.gateway.binding.PerspectiveExpressionFactory;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

public class TagBindingFactory implements BindingFactory {

    /**
     * Used both to compile reference expressions for indirect bindings and to compile the path in
     * expression mode.
     */
    private final PerspectiveExpressionFactory exprFactory;

    public TagBindingFactory(@Nonnull PerspectiveExpressionFactory exprFactory) {
        this.exprFactory = exprFactory;
    }

    @Nonnull
    private static TagPath parseTagPath(@Nonnull String path) throws ConfigurationException {
        try {
            return TagPathParser.parse(path);
        } catch (IOException e) {
            throw new ConfigurationException(String.format("Unable to parse tag path '%s'", path), e);
        }
    }

    @Nonnull
    @Override
    public AbstractBinding create(BindingContext context, BindingConfig config) throws ConfigurationException {
        final TagBindingConfig tagBindingConfig = TagBindingConfig.fromJson(config.config);

        switch (tagBindingConfig.mode) {
            case DIRECT:
                // The path is parsed now, so a malformed direct path fails here instead of when
                // the binding runs.
                return new DirectTagBinding(
                    context,
                    parseTagPath(tagBindingConfig.path),
                    tagBindingConfig.isBiDirectional,
                    tagBindingConfig.fallbackDelay,
                    tagBindingConfig.publishInitial
                );
            case INDIRECT:
                // Gets the unparsed template; placeholders are validated in the constructor, and
                // parsing waits until the references resolve.
                return new IndirectTagBinding(
                    context,
                    tagBindingConfig.path,
                    tagBindingConfig.isBiDirectional,
                    tagBindingConfig.fallbackDelay,
                    tagBindingConfig.publishInitial,
                    tagBindingConfig.references,
                    exprFactory
                );
            case EXPRESSION:
                // Here the path text is the source of an expression.
                return new ExpressionTagBinding(
                    context,
                    tagBindingConfig.isBiDirectional,
                    tagBindingConfig.fallbackDelay,
                    tagBindingConfig.publishInitial,
                    exprFactory.apply(context, tagBindingConfig.path)
                );
            default:
                // Reached only by a mode value not handled by the cases above.
                throw new ConfigurationException(
                    String.format("Unexpected Tag Binding Mode '%s'", Objects.toString(tagBindingConfig.mode))
                );
        }
    }

}
