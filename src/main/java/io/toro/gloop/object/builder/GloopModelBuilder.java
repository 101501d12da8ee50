/*
 * Fills a model that allows no extra properties through chained calls; build hands back the same
 * instance, so a later properties call still changes a model already built.
 */
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

/**
 * Builds a Gloop model: GloopModelBuilder.New(name).properties(...).build().
 */
public class GloopModelBuilder {

    private final GloopModel model;

    private GloopModelBuilder(String name) {
        model = new GloopModel(name, false);
    }

    public static GloopModelBuilder New(String name) {
        return new GloopModelBuilder(name);
    }

    public GloopModelBuilder properties(GloopObject... properties) {
        model.setGloopProperties(properties);
        return this;
    }

    public GloopModel build() {
        return model;
    }

}
