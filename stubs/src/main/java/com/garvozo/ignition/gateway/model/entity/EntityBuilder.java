// Stand-in for the host platform's com.garvozo.ignition.gateway.model.entity.EntityBuilder (not in the repository).
package com.garvozo.ignition.gateway.model.entity;

public class EntityBuilder {
}
