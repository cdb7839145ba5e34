// Stand-in for the YouTrack tracker: the start. Loads the plug-in into the host stand-in and serves it over REST.
package jetbrains.youtrack.start

import jetbrains.youtrack.gaprest.json.GapJson
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import com.sun.net.httpserver.HttpServer
import jetbrains.charisma.eventSource.EventSourceResource
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.security
import jetbrains.charisma.rest.IssueResource
import jetbrains.charisma.rest.NewIssueResource
import jetbrains.charisma.smartui.SearchConfiguration
import jetbrains.charisma.smartui.rest.CommandsResource
import jetbrains.charisma.smartui.rest.IssuesResource
import jetbrains.mps.webr.rpc.rest.runtime.TransformerParamConverterProvider
import jetbrains.youtrack.agile.common.restAPI.AdminAgileResource
import jetbrains.youtrack.agile.common.restAPI.AgileByIdRestStringReader
import jetbrains.youtrack.agile.common.restAPI.SprintByIdRestStringReader
import jetbrains.youtrack.agile.plugin.ErrorBeanToHtmlWriterProvider
import jetbrains.youtrack.agile.plugin.FieldRequiredExceptionMapper
import jetbrains.youtrack.agile.rest.AgileProfileResource
import jetbrains.youtrack.agile.rest.AgileResource
import jetbrains.youtrack.agile.rest.old.SprintEventMarshaller
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.config.HostModel
import jetbrains.youtrack.event.rest.IssueChanges
import jetbrains.youtrack.event.rest.IssueChangesResource
import jetbrains.youtrack.event.rest.NotificationResource
import jetbrains.youtrack.config.HostModelConfiguration
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.gaprest.GapRest
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdNotificationsConfig
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.refactoring.RefactoringRunner
import jetbrains.youtrack.reports.ReportsConfiguration
import jetbrains.youtrack.reports.rest.OldReportsResource
import jetbrains.youtrack.reports.rest.ReportsResource
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer
import org.glassfish.jersey.server.ContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.core.io.support.PathMatchingResourcePatternResolver
import webr.framework.controller.BaseApplication
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Executors
import javax.annotation.Priority
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.Priorities
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.PreMatching

const val PLUGIN_PACKAGE = "jetbrains.youtrack.agile"

/** The running host: its HTTP server and Spring context. */
class Host(private val server: HttpServer, val context: AnnotationConfigApplicationContext) {
    val port: Int get() = server.address.port

    fun stop() {
        transientEntityStore.transactional { context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.stop() } }
        server.stop(2) // the event streams the listeners closed end within a second
        context.close()
    }
}

/**
 * Settings, from program arguments `--port=N --data=FILE` or the system properties `port` and `data`:
 * the port (default 8080) and the data file (default: the one shipped in stubs/). It listens on 127.0.0.1 only.
 */
fun main(args: Array<String>) {
    val options = args.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore("=") to it.substringAfter("=") }
    val port = (options["port"] ?: System.getProperty("port") ?: "8080").toInt()
    val data = options["data"] ?: System.getProperty("data") ?: "stubs/data.json"
    val host = start(port, File(data))
    Runtime.getRuntime().addShutdownHook(Thread { host.stop() }) // stopping the program stops the plug-in (closes its event streams)
    println("YouTrack agile plug-in (host stand-in) listening on http://127.0.0.1:${host.port}")
}

fun start(port: Int, dataFile: File): Host {
    registerEntityTypes()
    val context = AnnotationConfigApplicationContext()
    context.register(HostModelConfiguration::class.java, SearchConfiguration::class.java, ReportsConfiguration::class.java)
    context.scan(PLUGIN_PACKAGE, "jetbrains.youtrack.event", "jetbrains.charisma.eventSource", "jetbrains.mps.webr.runtime")
    context.refresh()
    WebLocalScope.CONTAINER_HOLDER.put(context.getBean(EventProducerImpl::class.java).context, BeanContainer())
    context.getBean(IssueChanges::class.java).marshallers["SPRINT"] = SprintEventMarshaller()
    transientEntityStore.transactional { context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() } }
    DataLoader.load(dataFile)
    RefactoringRunner.runAll(PLUGIN_PACKAGE)

    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    fun serve(path: String, vararg resources: Class<*>) {
        val config = ResourceConfig(*resources).registerClasses(GapRest.providers.toSet() + SignIn::class.java)
                .register(TransformerParamConverterProvider(AgileByIdRestStringReader(), SprintByIdRestStringReader()))
                .property(ServerProperties.OUTBOUND_CONTENT_LENGTH_BUFFER, 0) // server-sent events go out at once
        server.createContext(path, ContainerFactory.createContainer(JdkHttpHandlerContainer::class.java, config))
    }
    serve("/api", AgileResource::class.java, AgileProfileResource::class.java, IssuesResource::class.java,
            CommandsResource::class.java, EventSourceResource::class.java, jetbrains.charisma.persistent.security.GroupsResource::class.java,
            AdminResource::class.java, ReportsResource::class.java)
    serve("/rest", AdminAgileResource::class.java, FieldRequiredExceptionMapper::class.java, ErrorBeanToHtmlWriterProvider::class.java, OldReportsResource::class.java, IssueChangesResource::class.java,
            IssueResource::class.java, NewIssueResource::class.java, NotificationResource::class.java)
    server.executor = Executors.newCachedThreadPool() // an open event stream holds its thread
    server.start()
    transientEntityStore.transactional { XdNotificationsConfig.get().baseUrl = "http://127.0.0.1:${server.address.port}" } // links in notifications
    return Host(server, context)
}

/** Names each Xd entity type of the host and of the plug-in, which registers it with the store (without initializing other classes: file facades look beans up); makes the plug-in's gap entity classes known to request bodies by name; registers the workflow types. */
private fun registerEntityTypes() {
    HostModel.entityTypes
    PathMatchingResourcePatternResolver().getResources("classpath*:${PLUGIN_PACKAGE.replace('.', '/')}/**/*.class").forEach { resource ->
        val path = resource.url.toString()
        val name = path.substring(path.indexOf(PLUGIN_PACKAGE.replace('.', '/'))).removeSuffix(".class").replace('/', '.')
        val clazz = runCatching { Class.forName(name, false, HostModel::class.java.classLoader) }.getOrNull() ?: return@forEach
        runCatching { clazz.getField("Companion").get(null) as? XdEntityType<*> }
        if (jetbrains.gap.resource.Entity::class.java.isAssignableFrom(clazz)) GapJson.register(clazz) // request bodies name them by $type
        // the plug-in's workflow types (WF_*) register their persistent classes
        if (clazz.simpleName.startsWith("WF_")) (clazz.getDeclaredConstructor().newInstance() as BasePersistentClassImpl).run()
    }
}

/** Sign-in stand-in: HTTP basic auth names the user by login; no credentials means the guest. The call becomes the current request, in the user's session. */
@PreMatching
@Priority(Priorities.AUTHENTICATION)
class SignIn : ContainerRequestFilter {
    override fun filter(request: ContainerRequestContext) {
        val header = request.getHeaderString("Authorization")
        val user = if (header == null || !header.startsWith("Basic ")) {
            security.guest
        } else {
            val login = String(Base64.getDecoder().decode(header.removePrefix("Basic "))).substringBefore(":")
            XdUser.all().asSequence().firstOrNull { it.login == login }?.entity ?: throw NotAuthorizedException("Basic")
        }
        principalManager.setPrincipal(user)
        BaseApplication.serve(request.method, request.uriInfo.requestUri.rawPath, user.getProperty("login") as String)
    }
}
