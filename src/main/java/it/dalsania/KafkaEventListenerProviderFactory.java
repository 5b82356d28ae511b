/*
 * Supplies Keycloak with event listeners: each create call builds a new KafkaEventListenerProvider
 * bound to the session it is given. The init, postInit and close hooks do nothing, so the factory
 * keeps no state or configuration between calls.
 */
package it.dalsania;

import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Registers the listener with Keycloak under the id "kafka", one listener per session.
 */
public class KafkaEventListenerProviderFactory implements EventListenerProviderFactory {

	@Override
	public EventListenerProvider create(KeycloakSession session) {
		return new KafkaEventListenerProvider(session);
	}

	@Override
	public void init(Config.Scope config) {

	}

	@Override
	public void postInit(KeycloakSessionFactory factory) {

	}

	@Override
	public void close() {

	}

	@Override
	public String getId() {
		// The test finds this factory through ServiceLoader by comparing against this exact
		// string, so changing it breaks that lookup.
		return "kafka";
	}

}
