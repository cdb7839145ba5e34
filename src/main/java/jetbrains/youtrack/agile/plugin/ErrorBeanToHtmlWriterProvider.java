/*
 * Writes an ErrorBean as bare message text for text/html responses. It applies only to GET or
 * OPTIONS requests whose URI matches the agile root or sprint pattern. isWriteable checks the
 * entity class, then the request method, then the URI, then the media type. writeTo then outputs
 * only the bean's message, or "<null>" when it is missing. The current request is read from
 * BaseApplication, so the check depends on a request being in progress.
 */
package jetbrains.youtrack.agile.plugin;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import jetbrains.mps.webr.rpc.rest.provider.exception.ErrorBean;
import jetbrains.mps.webr.rpc.rest.runtime.Provider;

import org.glassfish.jersey.message.internal.AbstractMessageReaderWriterProvider;

import webr.framework.controller.BaseApplication;

@Produces(MediaType.TEXT_HTML)
public class ErrorBeanToHtmlWriterProvider<T> implements
              MessageBodyWriter<T>,
                Provider {
  private static Set<String> allowedMethods;

  /**
   * Matches a URI ending in /rest/agile, optionally followed by ?q=... parts;
   * "/app/rest/agile?q=x" matches but "/app/rest/agile/5" does not.
   */
  private static String agileRootPattern = "(.)*/rest/agile(\\?q=.*)*";
  /**
   * Requires a /sprint/ segment somewhere after /rest/agile/, e.g. "/rest/agile/b1/sprint/s2".
   */
  private static String agileSprint = "(.)*/rest/agile/.*/sprint/.*";

  static {
    allowedMethods = new HashSet<String>(Arrays.asList(new String[] {"GET", "OPTIONS"}));
  }

  public boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
    // Exact class comparison, so subclasses of ErrorBean are not handled by this writer.
    if (!ErrorBean.class.equals(aClass)) {
      return false;
    }

    HttpServletRequest req = BaseApplication.getRequest();
    String requestURI = req.getRequestURI();
    if (!allowedMethods.contains(req.getMethod())) {
      return false;
    }

    // String.matches tests the whole URI, so the URI must fully match one of the two patterns.
    if (!requestURI.matches(agileRootPattern) && !requestURI.matches(agileSprint)) {
      return false;
    }

    // Only the type and subtype are compared, so parameters such as charset are ignored; a null
    // media type is rejected.
    return mediaType != null &&
                    equalsType(mediaType.getType(), MediaType.TEXT_HTML_TYPE.getType()) &&
                    equalsSubtype(mediaType.getSubtype(), MediaType.TEXT_HTML_TYPE.getSubtype());
  }

  public void writeTo(T t, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream outputStream) throws IOException {
    ErrorBean bean = (ErrorBean) t;
    // Only the message is written, not any other part of the bean.
    AbstractMessageReaderWriterProvider.writeToAsString(bean.message == null ? "<null>" : bean.message, outputStream, mediaType);
  }

  /**
   * Returning -1 tells JAX-RS the length is unknown.
   */
  public long getSize(T t, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
    // size not necessary
    return -1;
  }

  /**
   * Null-safe equality: two nulls are equal, while null and a non-null value are not.
   */
  private static boolean equalsType(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalsSubtype(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }


}
