/*
 * Turns Keycloak user and admin events into JSON messages and publishes them to Kafka through
 * Producer.publishEventToTopic. The realm name from the session context goes with each message so
 * that Producer can pick the broker. For user events, the user is looked up and its fields are
 * copied out, and only registrations are published. Admin events reuse the event's own JSON
 * representation: user creates and updates go to the users topic, and group creates and updates go
 * to the groups topic.
 */
package it.dalsania;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jboss.logging.Logger;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.events.admin.OperationType;
import org.keycloak.events.admin.ResourceType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RealmProvider;
import org.keycloak.models.UserModel;

public class KafkaEventListenerProvider implements EventListenerProvider {

	private static final Logger log = Logger.getLogger(KafkaEventListenerProvider.class);
	/**
	 * Topic for user messages, while group_topic takes group messages; both fields are
	 * package-private and not final.
	 */
	String topic = "dev.keycloak.users";
	String group_topic = "dev.keycloak.groups";
	private final KeycloakSession session;
	private final RealmProvider model;

	public KafkaEventListenerProvider(KeycloakSession session) {
		this.session = session;
		this.model = session.realms();
	}

	@Override
	public void onEvent(Event event) {
		JsonObject objectForKafka = new JsonObject();
		// This realm is used only to find the user; the realm name that selects the broker comes
		// from the session context below.
		RealmModel realm = this.model.getRealm(event.getRealmId());
		// Events with no user id, or whose user cannot be found, return before anything is logged
		// or published.
		UserModel user = event.getUserId() == null ? null : this.session.users().getUserById(realm, event.getUserId());
		if (user == null) {
			return;
		}
		String realmName = session.getContext().getRealm().getName();
		
		objectForKafka.addProperty("Id", event.getUserId());
		objectForKafka.addProperty("Username", user.getUsername());
		objectForKafka.addProperty("FirstName", user.getFirstName());
		objectForKafka.addProperty("LastName", user.getLastName());
		objectForKafka.addProperty("Email", user.getEmail());
		// When the event has no identity_provider detail, Gson stores the property as JSON null
		// rather than omitting it.
		objectForKafka.addProperty("identity_provider", event.getDetails().get("identity_provider"));

		log.info("-----------------------------------------------------------");
		// This is logged for every user event that has a user, including types that are not
		// published below.
		log.infof("## NEW %s USER JSON FOR REALM TO BE SENT TO KAFKA ##\n", objectForKafka.toString());
		log.info("-----------------------------------------------------------");
		// when new user registred
		if (EventType.REGISTER.equals(event.getType())) {
			// Only REGISTER is published; logins and other user events stop after logging.
			Producer.publishEventToTopic(topic, String.valueOf(objectForKafka), realmName);
		}

	}

	@Override
	public void onEvent(AdminEvent adminEvent, boolean includeRepresentation) {
		// Runs before any resource check; an admin event whose representation is missing or not a JSON
		// object publishes nothing.
		JsonElement representation = adminEvent.getRepresentation() == null ? JsonNull.INSTANCE
				: JsonParser.parseString(adminEvent.getRepresentation());
		if (!representation.isJsonObject()) {
			return;
		}
		JsonObject jsonRepresentation = representation.getAsJsonObject();
	
		// A path such as "users/abc" splits into ["users", "abc"], so index 1 holds the resource
		// id used below.
		String[] resourcePathArray = adminEvent.getResourcePath() == null ? new String[0] : adminEvent.getResourcePath().split("/");
	
		String realmName = session.getContext().getRealm().getName();
	
		// when new user created
		// UserRepresention
	    if (OperationType.CREATE.equals(adminEvent.getOperationType()) && ResourceType.USER.equals(adminEvent.getResourceType())) {
			// The create representation is given the id taken from the path, for example "abc"
			// from "users/abc".
			jsonRepresentation.addProperty("id", resourcePathArray[1]);
			Producer.publishEventToTopic(topic, jsonRepresentation.toString(), realmName);
		// when update user infor
	    } else if (OperationType.UPDATE.equals(adminEvent.getOperationType())
				&& ResourceType.USER.equals(adminEvent.getResourceType())) {
			// Updates are published exactly as represented, with nothing added.
			Producer.publishEventToTopic(topic, jsonRepresentation.toString(), realmName);
	
		}
	
		// when new group create
		if (OperationType.CREATE.equals(adminEvent.getOperationType()) && ResourceType.GROUP.equals(adminEvent.getResourceType())) {
			// A group representation keeps its own id, as a subgroup created under "groups/<id>/children" must.
			if (!jsonRepresentation.has("id")) {
				// For a top-level group created at "groups/g1", index 1 gives "g1".
				jsonRepresentation.addProperty("id", resourcePathArray[1]);
			}
			Producer.publishEventToTopic(group_topic, jsonRepresentation.toString(), realmName);
	
			// when update group info
		} else if (OperationType.UPDATE.equals(adminEvent.getOperationType()) && ResourceType.GROUP.equals(adminEvent.getResourceType())) {
			Producer.publishEventToTopic(group_topic, jsonRepresentation.toString(), realmName);
		} 
		
	}
	

	/**
	 * Nothing to release, because each publish creates and closes its own producer.
	 */
	@Override
	public void close() {

	}

}
