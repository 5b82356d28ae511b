/*
 * Starts one combined Kafka node once for the whole class, publishes its address through system
 * properties and creates the dev topics before any test runs. Each test gets the listener the same
 * way Keycloak does, through ServiceLoader, using a deep-stubbed session whose realm name chooses
 * the broker. It then fires events and reads back exactly the messages that landed on the topic.
 * The static cluster and the system properties are shared by every test, so startBroker has to
 * finish before any listener is created.
 */
package it.dalsania;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.google.gson.JsonParser;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.events.admin.OperationType;
import org.keycloak.events.admin.ResourceType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

/**
 * Drives the listener as Keycloak creates it, against a real one-node Kafka broker.
 */
class KafkaEventListenerProviderTest {

	/**
	 * Started in startBroker and closed in stopBroker; published and brokerIsChosenByRealmName
	 * read its address and client settings.
	 */
	private static KafkaClusterTestKit cluster;

	@BeforeAll
	static void startBroker() throws Exception {
		// A single combined node acts as both broker and controller.
		cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
				.setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
		// Storage is formatted before startup, and the test waits for ready brokers so the first
		// client call does not race the node coming up.
		cluster.format();
		cluster.startup();
		cluster.waitForReadyBrokers();
		// As brokerIsChosenByRealmName asserts, realm itsm-test resolves to the dev address and
		// itsm-qa to the qa address.
		System.setProperty("kafka.bootstrap.dev", cluster.bootstrapServers());
		// The qa address is only compared as a string; nothing in this class connects to it.
		System.setProperty("kafka.bootstrap.qa", "localhost:29093");
		// Each topic gets one partition with replication factor 1, matching the single node, and
		// published reads only partition 0. all().get() blocks until both topics exist.
		try (Admin admin = Admin.create(cluster.clientProperties())) {
			admin.createTopics(List.of(new NewTopic("dev.keycloak.users", 1, (short) 1),
					new NewTopic("dev.keycloak.groups", 1, (short) 1))).all().get();
		}
	}

	@AfterAll
	static void stopBroker() throws Exception {
		cluster.close();
	}

	@Test
	void selfRegistrationPublishesTheUserAndLoginDoesNot() {
		EventListenerProvider listener = listener("itsm-test");
		List<String> sent = published("dev.keycloak.users", () -> {
			// A LOGIN and a LOGIN_ERROR with a null user id must publish nothing; only the
			// REGISTER below yields the single message.
			listener.onEvent(event(EventType.LOGIN));
			Event failedLogin = event(EventType.LOGIN_ERROR);
			failedLogin.setUserId(null);
			listener.onEvent(failedLogin);
			listener.onEvent(event(EventType.REGISTER));
		});
		assertEquals(1, sent.size());
		// Both sides are parsed so key order and spacing do not matter. Id comes from the event's
		// user id, the names and email from the mocked user u-1, and identity_provider from the
		// REGISTER details.
		assertEquals(JsonParser.parseString("{\"Id\":\"u-1\",\"Username\":\"alice\",\"FirstName\":\"Alice\","
				+ "\"LastName\":\"Smith\",\"Email\":\"alice@example.org\",\"identity_provider\":\"github\"}"),
				JsonParser.parseString(sent.get(0)));
	}

	@ParameterizedTest
	@CsvSource({ "USER, users, dev.keycloak.users", "GROUP, groups, dev.keycloak.groups" })
	void adminCreateAndUpdatePublishTheRepresentation(ResourceType type, String resource, String topic) {
		EventListenerProvider listener = listener("itsm-test");
		List<String> sent = published(topic, () -> {
			// On CREATE, the id is taken from the last path segment and appended: "users/id-1"
			// with {"name":"a"} becomes {"name":"a","id":"id-1"}. UPDATE is passed on unchanged.
			// DELETE, a null representation, REALM, role mappings and memberships publish nothing.
			listener.onEvent(adminEvent(type, OperationType.CREATE, resource + "/id-1", "{\"name\":\"a\"}"), true);
			listener.onEvent(adminEvent(type, OperationType.UPDATE, resource + "/id-1", "{\"name\":\"b\"}"), true);
			listener.onEvent(adminEvent(type, OperationType.DELETE, resource + "/id-1", "{}"), true);
			listener.onEvent(adminEvent(type, OperationType.UPDATE, resource + "/id-1", null), true);
			listener.onEvent(adminEvent(ResourceType.REALM, OperationType.UPDATE, null, "{}"), true);
			listener.onEvent(adminEvent(ResourceType.REALM_ROLE_MAPPING, OperationType.CREATE, "users/id-1/role-mappings/realm", "[]"), true);
			listener.onEvent(adminEvent(ResourceType.GROUP_MEMBERSHIP, OperationType.CREATE, "users/id-1/groups/id-2", "{}"), true);
		});
		// The comparison is on exact strings, so field order in the published JSON matters here.
		assertEquals(List.of("{\"name\":\"a\",\"id\":\"id-1\"}", "{\"name\":\"b\"}"), sent);
	}

	@Test
	void subgroupKeepsItsOwnId() {
		EventListenerProvider listener = listener("itsm-test");
		// The path ends in "children", so the representation keeps its own id-2 and the parent
		// id-1 is not added.
		assertEquals(List.of("{\"id\":\"id-2\"}"), published("dev.keycloak.groups", () -> listener.onEvent(
				adminEvent(ResourceType.GROUP, OperationType.CREATE, "groups/id-1/children", "{\"id\":\"id-2\"}"), true)));
	}

	@Test
	void brokerIsChosenByRealmName() {
		assertEquals(cluster.bootstrapServers(), Producer.getProperties("itsm-test").getProperty("bootstrap.servers"));
		assertEquals("localhost:29093", Producer.getProperties("itsm-qa").getProperty("bootstrap.servers"));
		// Realm "master" maps to no broker, yet a REGISTER event on it must still complete without
		// throwing.
		assertNull(Producer.getProperties("master").getProperty("bootstrap.servers"));
		assertDoesNotThrow(() -> listener("master").onEvent(event(EventType.REGISTER)));
	}

	/** The listener from the factory that Keycloak finds by its id, in a session of the given realm. */
	private static EventListenerProvider listener(String realmName) {
		// Deep stubs let the chained getContext().getRealm().getName() call be stubbed in one
		// line.
		KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
		when(session.getContext().getRealm().getName()).thenReturn(realmName);
		UserModel user = mock(UserModel.class);
		when(user.getUsername()).thenReturn("alice");
		when(user.getFirstName()).thenReturn("Alice");
		when(user.getLastName()).thenReturn("Smith");
		when(user.getEmail()).thenReturn("alice@example.org");
		// The catch-all null stub comes first because Mockito uses the most recent matching stub.
		// This lets "u-1" override it; in the reverse order, any() would also swallow u-1.
		when(session.users().getUserById(any(), any())).thenReturn(null);
		when(session.users().getUserById(any(), eq("u-1"))).thenReturn(user);
		// orElseThrow makes the test fail if no factory with id "kafka" is registered on the
		// classpath.
		return ServiceLoader.load(EventListenerProviderFactory.class).stream().map(ServiceLoader.Provider::get)
				.filter(factory -> "kafka".equals(factory.getId())).findFirst().orElseThrow().create(session);
	}

	private static Event event(EventType type) {
		Event event = new Event();
		event.setType(type);
		event.setUserId("u-1");
		// Only REGISTER carries the identity_provider detail; every other type gets empty details.
		event.setDetails(type == EventType.REGISTER ? Map.of("identity_provider", "github") : Map.of());
		return event;
	}

	private static AdminEvent adminEvent(ResourceType resource, OperationType type, String path, String representation) {
		AdminEvent event = new AdminEvent();
		event.setResourceType(resource);
		event.setOperationType(type);
		event.setResourcePath(path);
		event.setRepresentation(representation);
		return event;
	}

	/** The messages that reach the topic while the action runs. */
	private static List<String> published(String topic, Runnable action) {
		TopicPartition partition = new TopicPartition(topic, 0);
		List<String> values = new ArrayList<>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(cluster.clientProperties(),
				new StringDeserializer(), new StringDeserializer())) {
			consumer.assign(List.of(partition));
			// The consumer seeks to the end so messages from earlier tests are skipped. position
			// resolves that seek into the start offset.
			consumer.seekToEnd(List.of(partition));
			long start = consumer.position(partition);
			action.run();
			// The number of expected messages is end minus start. For example, start 3 and end 4
			// means polling continues until exactly one value has been collected.
			long end = consumer.endOffsets(List.of(partition)).get(partition);
			while (values.size() < end - start) {
				consumer.poll(Duration.ofSeconds(1)).forEach(record -> values.add(record.value()));
			}
		}
		return values;
	}
}
