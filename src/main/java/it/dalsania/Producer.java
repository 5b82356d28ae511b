/*
 * Sends one string message to a Kafka topic per call, choosing the broker from the realm name.
 * publishEventToTopic gets its settings from getProperties and stops when they hold no broker.
 * Otherwise it clears the thread's context class loader, creates a KafkaProducer, sends, flushes
 * and closes it, then restores the saved loader. No producer outlives a call.
 */
package it.dalsania;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.jboss.logging.Logger;

public class Producer {

	/**
	 * Read once when the class loads, from the kafka.bootstrap.dev and kafka.bootstrap.qa system
	 * properties; setting them later has no effect.
	 */
	private static final String BOOSTRAP_SERVER_DEV = System.getProperty("kafka.bootstrap.dev", "10.20.129.90:29092");
	private static final String BOOSTRAP_SERVER_QA  = System.getProperty("kafka.bootstrap.qa", "10.20.129.90:29093");
	private static final Logger log = Logger.getLogger(Producer.class);
	
	
	public static void publishEventToTopic(String topic, String message, String realmName) {
		
		Properties properties = getProperties(realmName);
		if (properties.getProperty("bootstrap.servers") == null) {
			return;
		}
		// Saved before it is cleared so that it can be put back once the producer is closed.
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		resetThreadContext();
		KafkaProducer<String, String> producer = new KafkaProducer<>(properties);
		ProducerRecord<String, String> kafkaRecord = new ProducerRecord<>(topic, message);

		try {
			// send returns a future, so this catch sees only errors thrown while handing the
			// record over, not a later delivery failure.
			producer.send(kafkaRecord);
		} catch (Exception ex) {
			log.info("-----------------------------------------------------------");
			log.infof("## NEW %s EXCEPTION ##\n", ex);
			log.info("-----------------------------------------------------------");
		}

		// flush blocks until the buffered record has been sent, and close then releases the
		// producer's connections and threads.
		producer.flush();
		producer.close();
		Thread.currentThread().setContextClassLoader(contextClassLoader);

	}

	// clear the context class loader so Kafka loads its classes through its own class loader
	private static void resetThreadContext() {

        Thread.currentThread()
                .setContextClassLoader(null);
    }
	

	public static Properties getProperties(String realmName) {

		Properties properties = new Properties();
		// Only these two realms set bootstrap.servers; for any other realm the properties lack it
		// and publishEventToTopic sends nothing.
		if("itsm-test".equals(realmName)){
			log.info("-----------------------------------------------------------");
			log.infof("## SETTING NEW KAFKA ENV TO: itsm-test REALM ##\n");
			log.info("-----------------------------------------------------------");
			properties.setProperty("bootstrap.servers", Producer.BOOSTRAP_SERVER_DEV);
		}else if("itsm-qa".equals(realmName)){
			log.info("-----------------------------------------------------------");
			log.infof("## SETTING NEW KAFKA ENV TO: itsm-qa REALM ##\n");
			log.info("-----------------------------------------------------------");
			properties.setProperty("bootstrap.servers", Producer.BOOSTRAP_SERVER_QA);
		}

		// String serializers match ProducerRecord<String, String>; the record is built without a
		// key, so its key is null.
		properties.put("key.serializer", StringSerializer.class.getName());
		properties.put("value.serializer", StringSerializer.class.getName());

		return properties;
	}
}
