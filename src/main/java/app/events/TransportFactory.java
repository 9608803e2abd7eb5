package app.events;

/**
 * Builds senders that turn payloads of one type into bytes with the given transformer.
 */
public interface TransportFactory {

  /**
   * Creates an {@link EventSender} for payloads of the given type.
   *
   * @param name the name of the transport.
   * @param payloadType the class of the payload.
   * @param encoding the encoding of the payload.
   * @param transformer the transformation function applied to the payload.
   */
  <T> EventSender createTransport(
      String name, Class<T> payloadType, Encoding encoding, Transformer<T, byte[]> transformer);
}
