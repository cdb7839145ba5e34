// Stand-in for the YouTrack tracker's REST framework: writes the JAXB-annotated beans of the old REST as XML.
package jetbrains.mps.webr.rpc.rest.runtime

import java.io.OutputStream
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.Type
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.ext.MessageBodyWriter
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlValue
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.XMLStreamWriter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor

/** Fields annotated @XmlAttribute, @XmlElement (on the field or on the Kotlin constructor parameter it keeps; with @XmlElementWrapper for lists) and @XmlValue are written. */
@Produces(MediaType.APPLICATION_XML, MediaType.TEXT_XML)
class XmlBeanWriter : MessageBodyWriter<Any> {
    override fun isWriteable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?) =
            type.isAnnotationPresent(XmlRootElement::class.java) || Iterable::class.java.isAssignableFrom(type)

    override fun writeTo(value: Any, type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                         headers: MultivaluedMap<String, Any>?, out: OutputStream) {
        val xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8")
        xml.writeStartDocument("UTF-8", "1.0")
        if (value is Iterable<*>) {
            xml.writeStartElement("list")
            value.filterNotNull().forEach { element(xml, rootName(it.javaClass), it) }
            xml.writeEndElement()
        } else {
            element(xml, rootName(value.javaClass), value)
        }
        xml.writeEndDocument()
        xml.flush()
    }

    private fun rootName(type: Class<*>) = type.getAnnotation(XmlRootElement::class.java)?.name ?: type.simpleName.replaceFirstChar { it.lowercase() }

    private fun fields(type: Class<*>): List<Field> = generateSequence(type) { it.superclass }.toList().asReversed()
            .flatMap { c -> c.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true } }

    private fun element(xml: XMLStreamWriter, name: String, value: Any) {
        xml.writeStartElement(name)
        val fields = fields(value.javaClass)
        fields.forEach { f ->
            val attribute = f.getAnnotation(XmlAttribute::class.java) ?: return@forEach
            f.get(value)?.let { xml.writeAttribute(attribute.name.takeUnless { it == "##default" } ?: f.name, it.toString()) }
        }
        fields.forEach { f ->
            val v = f.get(value) ?: return@forEach
            if (f.isAnnotationPresent(XmlValue::class.java)) return@forEach xml.writeCharacters(v.toString())
            // Only fields annotated @XmlElement, on the field or on the Kotlin constructor
            // parameter, are written as elements, and other fields are skipped. A JAXB marshaller
            // with its default access type would also write public fields and getter/setter pairs
            // that carry no annotation.
            val annotation = elementAnnotation(f) ?: return@forEach
            val elementName = annotation.name.takeUnless { it == "##default" } ?: f.name
            val wrapper = f.getAnnotation(XmlElementWrapper::class.java)
            if (wrapper != null) xml.writeStartElement(wrapper.name)
            if (v is Iterable<*>) v.filterNotNull().forEach { value(xml, elementName, it) } else value(xml, elementName, v)
            if (wrapper != null) xml.writeEndElement()
        }
        xml.writeEndElement()
    }

    /** The field's @XmlElement, or that of the Kotlin constructor parameter the field keeps (where Kotlin puts it). */
    private fun elementAnnotation(f: Field): XmlElement? = f.getAnnotation(XmlElement::class.java)
            ?: runCatching { f.declaringClass.kotlin.primaryConstructor?.parameters?.firstOrNull { it.name == f.name }?.findAnnotation<XmlElement>() }.getOrNull()

    private fun value(xml: XMLStreamWriter, name: String, value: Any) {
        if (value is String || value is Number || value is Boolean || value is Enum<*> || value is java.util.TimeZone) {
            xml.writeStartElement(name)
            xml.writeCharacters(if (value is java.util.TimeZone) value.id else value.toString())
            xml.writeEndElement()
        } else {
            element(xml, name, value)
        }
    }
}
