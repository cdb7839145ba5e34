// Stand-in for the YouTrack tracker's REST framework: gap entities to JSON (following `fields`) and back.
package jetbrains.youtrack.gaprest.json

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import net.bytebuddy.ByteBuddy
import net.bytebuddy.implementation.MethodDelegation
import net.bytebuddy.implementation.bind.annotation.This
import net.bytebuddy.matcher.ElementMatchers.named
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.BadRequestException

/** The `fields` of a request: field name -> its own sub-fields (null: none given). */
class Fields : LinkedHashMap<String, Fields?>()

object GapJson {
    val mapper = ObjectMapper().registerModule(com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule())
    private val nodes = JsonNodeFactory.instance
    private val getters = ConcurrentHashMap<Pair<Class<*>, String>, Any>()
    private val knownClasses = ConcurrentHashMap<String, Class<*>>()

    /** Parses `id,name,sprints(id,name)`. */
    fun parseFields(text: String?): Fields? {
        if (text.isNullOrBlank()) return null
        var pos = 0
        fun level(): Fields {
            val result = Fields()
            while (pos < text.length && text[pos] != ')') {
                val start = pos
                while (pos < text.length && text[pos] !in ",()") pos++
                val name = text.substring(start, pos).trim()
                var sub: Fields? = null
                if (pos < text.length && text[pos] == '(') {
                    pos++
                    sub = level()
                    pos++
                }
                if (name.isNotEmpty()) result[name] = sub
                if (pos < text.length && text[pos] == ',') pos++
            }
            return result
        }
        return level()
    }

    // ---- writing ----

    fun write(value: Any?, fields: Fields?): JsonNode = when (value) {
        null, Unit -> nodes.nullNode()
        is JsonNode -> value
        is String -> nodes.textNode(value)
        is Boolean -> nodes.booleanNode(value)
        is Int, is Long, is Short, is Byte -> nodes.numberNode((value as Number).toLong())
        is Number -> nodes.numberNode(value.toDouble())
        is Enum<*> -> nodes.textNode(value.name)
        is Map<*, *> -> nodes.objectNode().also { o -> value.forEach { (k, v) -> o.set<JsonNode>(k.toString(), write(v, fields)) } }
        is Iterable<*> -> nodes.arrayNode().also { a -> value.forEach { a.add(write(it, fields)) } }
        is Sequence<*> -> write(value.asIterable(), fields)
        is Array<*> -> write(value.asIterable(), fields)
        is Entity -> writeObject(value, fields, true)
        else -> if (fields != null) writeObject(value, fields, false) else runCatching { mapper.valueToTree<JsonNode>(value) }.getOrElse { nodes.textNode(value.toString()) }
    }

    private fun writeObject(value: Any, fields: Fields?, entity: Boolean): ObjectNode {
        val node = nodes.objectNode()
        if (entity) {
            register(value.javaClass)
            runCatching { read(value, "id") }.getOrNull()?.let { node.set<JsonNode>("id", write(it, null)) }
            node.put("\$type", value.javaClass.simpleName)
        }
        fields?.forEach { (name, sub) ->
            if (name == "\$type" || (entity && name == "id")) return@forEach
            if (getter(value.javaClass, name) == null) return@forEach
            node.set<JsonNode>(name, write(filtered(value, name, read(value, name)), sub))
        }
        return node
    }

    /** The value of property [name], through the filter of its delegate. */
    private fun filtered(owner: Any, name: String, value: Any?): Any? {
        val filter = delegateOf(owner, name)?.filter ?: return value
        return when (value) {
            null -> null
            is Iterable<*> -> value.filter { filter.invoke(owner, it) }
            is Sequence<*> -> value.filter { filter.invoke(owner, it) }.toList()
            else -> value.takeIf { filter.invoke(owner, it) }
        }
    }

    fun read(owner: Any, name: String): Any? {
        val getter = getter(owner.javaClass, name) ?: return null
        try {
            return if (getter is Method) getter.invoke(owner) else (getter as Field).get(owner)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    private fun getter(clazz: Class<*>, name: String): Any? = getters.getOrPut(clazz to name) {
        val cap = name.replaceFirstChar { it.uppercase() }
        val method = listOf("get$cap", name, "is$cap").asSequence()
                .mapNotNull { n -> runCatching { clazz.getMethod(n) }.getOrNull() }
                .firstOrNull { it.parameterCount == 0 && it.returnType != Void.TYPE && !Modifier.isStatic(it.modifiers) }
        method ?: runCatching { clazz.getField(name) }.getOrNull() ?: false
    }.takeIf { it != false }

    // ---- reading ----

    /** The value of JSON [node] as [type]; entities become POJOs that record the values they were sent with. */
    fun read(node: JsonNode?, type: Type): Any? {
        if (node == null || node.isNull) return null
        val raw = rawClass(type)
        return when {
            raw == String::class.java -> node.asText()
            raw == java.lang.Boolean::class.java || raw == java.lang.Boolean.TYPE -> node.asBoolean()
            raw == Integer::class.java || raw == Integer.TYPE -> node.asInt()
            raw == java.lang.Long::class.java || raw == java.lang.Long.TYPE -> node.asLong()
            raw == java.lang.Float::class.java || raw == java.lang.Float.TYPE -> node.asDouble().toFloat()
            raw == java.lang.Double::class.java || raw == java.lang.Double.TYPE -> node.asDouble()
            raw.isEnum -> raw.enumConstants.first { (it as Enum<*>).name == node.asText() }
            Iterable::class.java.isAssignableFrom(raw) -> {
                val element = typeArgument(type)
                val list = node.map { read(it, element) }
                if (Set::class.java.isAssignableFrom(raw)) list.toMutableSet() else list.toMutableList()
            }
            Entity::class.java.isAssignableFrom(raw) -> readEntity(node, raw)
            else -> mapper.treeToValue(node, raw)
        }
    }

    private fun readEntity(node: JsonNode, declared: Class<*>): Entity {
        val typeName = node["\$type"]?.asText()
        val clazz = if (typeName == null) declared else resolve(declared, typeName)
                ?: throw BadRequestException("Unknown \$type $typeName")
        if (clazz == Entity::class.java) return JsonEntity(node)
        if (Modifier.isAbstract(clazz.modifiers)) throw BadRequestException("\$type required for ${clazz.simpleName}")
        val made = if (node.has("id") && computesId(clazz)) providedIdClass(clazz) else clazz
        val entity = made.getDeclaredConstructor().let { it.isAccessible = true; it.newInstance() } as Entity
        val values = LinkedHashMap<String, Any?>()
        node.fields().forEach { (name, valueNode) ->
            if (name == "\$type") return@forEach
            val getter = getter(clazz, name) ?: return@forEach
            val valueType = resolve(if (getter is Method) getter.genericReturnType else (getter as Field).genericType, clazz)
            val value = read(valueNode, valueType)
            values[name] = value
            field(clazz, name)?.let { f -> if (value != null || !f.type.isPrimitive) runCatching { f.set(entity, value) } }
        }
        entity.gapProvided = values
        knownClasses.putIfAbsent(clazz.simpleName, clazz)
        return entity
    }

    /** An entity that computes its id from its state (a board row, say): a request's one names it by the id it gives. */
    private fun computesId(clazz: Class<*>) = DelegateProvider::class.java.isAssignableFrom(clazz) && !DatabaseEntity::class.java.isAssignableFrom(clazz) &&
            !Modifier.isFinal(clazz.modifiers) && field(clazz, "id") == null

    private val providedIdClasses = ConcurrentHashMap<Class<*>, Class<*>>()

    /** A subclass of [clazz] whose id is the one the request provides. */
    private fun providedIdClass(clazz: Class<*>): Class<*> = providedIdClasses.getOrPut(clazz) {
        ByteBuddy().subclass(clazz).method(named("getId")).intercept(MethodDelegation.to(ProvidedId::class.java))
                .make().load(clazz.classLoader).loaded
    }

    object ProvidedId {
        @JvmStatic
        fun id(@This entity: Entity): String = entity.gapProvided!!["id"] as String
    }

    private fun field(clazz: Class<*>, name: String): Field? {
        var c: Class<*>? = clazz
        while (c != null && c != Entity::class.java) {
            c.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) }?.let { it.isAccessible = true; return it }
            c = c.superclass
        }
        return null
    }

    fun resolve(declared: Class<*>, typeName: String): Class<*>? {
        if (declared.simpleName == typeName) return declared
        val candidate = runCatching { Class.forName(declared.packageName + "." + typeName) }.getOrNull() ?: knownClasses[typeName]
        return candidate?.takeIf { declared.isAssignableFrom(it) }
    }

    fun register(clazz: Class<*>) {
        knownClasses.putIfAbsent(clazz.simpleName, clazz)
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds.first())
        is TypeVariable<*> -> rawClass(type.bounds.first())
        else -> Any::class.java
    }

    /** [type] with a type variable of a superclass of [clazz] replaced by the type [clazz] gives it. */
    private fun resolve(type: Type, clazz: Class<*>): Type {
        if (type !is TypeVariable<*>) return type
        val bindings = HashMap<TypeVariable<*>, Type>()
        generateSequence(clazz) { it.superclass }.forEach { c ->
            val superType = c.genericSuperclass as? ParameterizedType ?: return@forEach
            (superType.rawType as Class<*>).typeParameters.forEachIndexed { i, variable ->
                val argument = superType.actualTypeArguments[i]
                bindings[variable] = if (argument is TypeVariable<*>) bindings[argument] ?: argument else argument
            }
        }
        return bindings[type] ?: type
    }

    private fun typeArgument(type: Type): Type = (type as? ParameterizedType)?.actualTypeArguments?.firstOrNull() ?: Any::class.java

    /** Whether values of [type] are gap entities or collections of them. */
    fun isGapType(type: Class<*>, genericType: Type?): Boolean =
            Entity::class.java.isAssignableFrom(type) ||
                    (Iterable::class.java.isAssignableFrom(type) || Sequence::class.java.isAssignableFrom(type)) &&
                    genericType != null && Entity::class.java.isAssignableFrom(rawClass(typeArgument(genericType)))

    // ---- request-body entities ----

    /** The body as an entity of [clazz] (see jetbrains.gap.resource.pojo.adapt). */
    fun adapt(entity: Entity, clazz: Class<*>): Entity = when {
        entity is JsonEntity -> readEntity(entity.json, clazz).also { if (it is JsonEntity) throw BadRequestException("\$type required") }
        clazz.isInstance(entity) -> entity
        else -> throw BadRequestException("Expected ${clazz.simpleName}, got ${entity.javaClass.simpleName}")
    }

    fun sourceClass(entity: Entity): Class<*> = entity.javaClass.let { if (providedIdClasses[it.superclass] == it) it.superclass else it }

    /** The delegate behind property [name] of [owner], if it is a delegated property. */
    fun delegateOf(owner: Any, name: String): Delegate<*, *>? {
        var c: Class<*>? = owner.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == "$name\$delegate" }?.let { f ->
                f.isAccessible = true
                return f.get(owner) as? Delegate<*, *>
            }
            c = c.superclass
        }
        return null
    }
}

/** A body whose class is not known yet: [GapJson.adapt] makes it an entity of a given class. */
class JsonEntity(val json: JsonNode) : Entity()
