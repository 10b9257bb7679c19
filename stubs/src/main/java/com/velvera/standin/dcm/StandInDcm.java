// Stand-in for the DCM server (not rebuilt): every operation of its SOAP port, acting on the in-memory state.
package com.velvera.standin.dcm;

import static com.intel.dcm.intf.wsdl.EntityProperty.*;
import static com.intel.dcm.intf.wsdl.EntityType.*;
import static java.util.stream.Collectors.toList;

import com.google.gson.JsonObject;
import com.intel.dcm.intf.wsdl.*;
import com.velvera.jdcm.models.DcmModel;
import com.velvera.standin.dcm.Model.Entity;
import com.velvera.standin.dcm.Model.Kind;
import com.velvera.standin.dcm.Model.Policy;
import com.velvera.standin.dcm.Model.Typed;
import com.velvera.standin.dcm.Model.Watch;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.xml.datatype.XMLGregorianCalendar;

@WebService(serviceName = "Dcm", portName = "DcmPort", targetNamespace = "http://wsdl.intf.dcm.intel.com/",
        endpointInterface = "com.intel.dcm.intf.wsdl.Dcm")
public class StandInDcm implements Dcm {
    // Connector unique names follow the client package's naming: <prefix>Nm30Plugin and so on.
    static final String PLUGIN = Dcm.class.getPackage().getName().replace("intf.wsdl", "plugin.");
    static final List<String> CONNECTORS = List.of("Nm30Plugin", "Nm20Plugin", "Nm15Plugin", "Dcmi10Plugin", "Ipmi20Plugin");
    static final String CAPS = "POWER_MONITORING,THERMAL_MONITORING,POWER_CAPPING,CPU_MEMORY_POWER";
    static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    static final SecureRandom RANDOM = new SecureRandom();

    final Model model = new Model();

    // ---- helpers

    static Exception_Exception fault(String message) {
        return new Exception_Exception(message);
    }

    static <T> T need(T value, String what) throws Exception_Exception {
        if (value == null) {
            throw fault(what + " is required");
        }
        return value;
    }

    static <T> List<T> list(List<T> values) {
        return values == null ? new ArrayList<>() : values;
    }

    static List<Integer> ids(Collection<Entity> entities) {
        return entities.stream().map(e -> e.id).collect(toList());
    }

    static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }

    Entity entity(int id) throws Exception_Exception {
        Entity e = model.entities.get(id);
        if (e == null) {
            throw fault("Entity " + id + " does not exist");
        }
        return e;
    }

    Entity entity(int id, Set<EntityType> types, String what) throws Exception_Exception {
        Entity e = entity(id);
        if (!types.contains(e.type)) {
            throw fault("Entity " + id + " is not " + what);
        }
        return e;
    }

    Entity node(int id) throws Exception_Exception {
        return entity(id, EnumSet.of(NODE), "a node");
    }

    List<Entity> entities(List<Integer> ids) throws Exception_Exception {
        List<Entity> list = new ArrayList<>();
        for (Integer id : list(ids)) {
            list.add(entity(need(id, "An entity id")));
        }
        return list;
    }

    static <T> T item(Map<Integer, T> map, int id, String what) throws Exception_Exception {
        T value = map.get(id);
        if (value == null) {
            throw fault(what + " " + id + " does not exist");
        }
        return value;
    }

    Policy policy(int id) throws Exception_Exception {
        return item(model.policies, id, "Policy");
    }

    String name(Entity e) {
        return e.props.getOrDefault(NAME, String.valueOf(e.id));
    }

    // ---- entities

    static String platformId(String address) {
        Matcher m = IPV4.matcher(address.trim());
        int h = address.trim().toLowerCase().hashCode();
        int[] b = new int[4];
        for (int i = 0; i < 4; i++) {
            b[i] = m.matches() ? Integer.parseInt(m.group(i + 1)) & 255 : h >>> (24 - 8 * i) & 255;
        }
        return String.format("02:%s:%02X:%02X:%02X:%02X", m.matches() ? "00" : "01", b[0], b[1], b[2], b[3]);
    }

    static String deviceModel(String platformId) {
        return "Simulated " + (1 + Math.floorMod(platformId.hashCode(), 2)) + "U server";
    }

    static EntityDiscoverInfo found(String address, String connector) {
        EntityDiscoverInfo info = new EntityDiscoverInfo();
        info.setAddress(address);
        info.setEntityType(NODE);
        info.setConnectorName(connector);
        info.setPlatformId(platformId(address));
        info.setDeviceModel(deviceModel(info.getPlatformId()));
        return info;
    }

    static Map<EntityProperty, String> props(List<Property> properties) {
        Map<EntityProperty, String> map = new EnumMap<>(EntityProperty.class);
        for (Property p : list(properties)) {
            if (p != null && p.getName() != null && p.getValue() != null) {
                map.put(p.getName(), p.getValue());
            }
        }
        return map;
    }

    // All but the password.
    static List<Property> properties(Map<EntityProperty, String> map) {
        List<Property> list = new ArrayList<>();
        map.forEach((name, value) -> {
            if (name != BMC_PASSWORD) {
                Property p = new Property();
                p.setName(name);
                p.setValue(value);
                list.add(p);
            }
        });
        return list;
    }

    static EntityDetailedInfo details(Entity e) {
        EntityDetailedInfo info = new EntityDetailedInfo();
        info.setEntityId(e.id);
        info.getEntityProperty().addAll(properties(e.props));
        return info;
    }

    // Fills what a node reports of itself (derived from its BMC address), keeping what was given.
    static void fillNode(Map<EntityProperty, String> p) {
        String address = p.get(BMC_ADDRESS);
        String pid = p.computeIfAbsent(PLATFORM_ID, k -> platformId(address));
        int max = 300 + 25 * Math.floorMod(pid.hashCode(), 9);
        Object[] facts = {BMC_MAC_ADDRESS, pid, BMC_GUID, UUID.nameUUIDFromBytes(address.getBytes(StandardCharsets.UTF_8)),
            NAME, address, CONNECTOR_NAME, PLUGIN + CONNECTORS.get(0), CAPABILITIES, CAPS, ORIGINAL_CAPABILITY, CAPS,
            DEVICE_MODEL, deviceModel(pid), DEVICE_TYPE, "SERVER", FIRMWARE_VERSION, "1.0.0", MGMT_PROCESSOR_TYPE, "BMC",
            MAX_POWER_DRAW, max, MIN_POWER_DRAW, Math.round(0.45 * max), NODE_STATUS, "on"};
        for (int i = 0; i < facts.length; i += 2) {
            p.putIfAbsent((EntityProperty) facts[i], String.valueOf(facts[i + 1]));
        }
    }

    public int addEntity(EntityType type, List<Property> properties, boolean force) throws Exception_Exception {
        need(type, "The entity type");
        Map<EntityProperty, String> given = props(properties);
        if (type == NODE) {
            String address = given.get(BMC_ADDRESS);
            if (address == null || address.trim().isEmpty()) {
                throw fault("BMC_ADDRESS is required to add a node");
            }
            String pid = given.getOrDefault(PLATFORM_ID, platformId(address));
            for (Entity other : model.entities.values()) {
                if (!force && pid.equalsIgnoreCase(other.props.get(PLATFORM_ID))) {
                    throw fault("Device with Platform ID " + pid + " already defined (entity " + other.id + ")");
                }
            }
        }
        Entity e = new Entity(model.nextId(), type, model.now());
        e.props.putAll(given);
        e.props.put(ENTITY_TYPE, type.value());
        if (type == NODE) {
            fillNode(e.props);
            boolean on = !"off".equalsIgnoreCase(e.props.get(NODE_STATUS));
            e.power.add(new long[] {e.added, on ? 1 : 0});
            e.props.put(NODE_STATUS, on ? "on" : "off");
        } else if (type == PDU || type == UPS) {
            e.outlets = new boolean[Model.OUTLETS];
            Arrays.fill(e.outlets, true);
        } else if (type == ENCLOSURE) {
            e.props.putIfAbsent(ENCLOSURE_STATUS, "on");
        }
        e.props.putIfAbsent(NAME, type.value() + " " + e.id);
        model.entities.put(e.id, e);
        model.log(ActionLogType.ENTITY, "Added " + type.value() + " " + e.id + " (" + name(e) + ")");
        model.post(PredefinedEventType.ENTITY_ADDED, "INFORMATIVE", e.id, 0, 0, "Entity added: " + name(e), type.value());
        return e.id;
    }

    // A physical group holds lower physical groups and devices (an enclosure: nodes), each in one physical group only.
    public void associateEntity(int groupId, int id) throws Exception_Exception {
        Entity g = entity(groupId, Model.GROUPS, "a group");
        Entity c = entity(id);
        if (g == c || model.ancestors(g).contains(id)) {
            throw fault("Entity " + id + " contains group " + groupId);
        }
        Entity parent = model.physicalParent(c);
        if (Model.PHYSICAL.contains(g.type) && !g.children.contains(id)) {
            if (c.type == LOGICAL_GROUP || Model.PHYSICAL.contains(c.type) && c.type.ordinal() >= g.type.ordinal()
                    || g.type == ENCLOSURE && c.type != NODE) {
                throw fault("A " + c.type.value() + " cannot be put in a " + g.type.value());
            } else if (parent != null) {
                throw fault("Entity " + id + " is already in the physical group " + parent.id);
            }
        }
        g.children.add(id);
        c.parents.add(groupId);
        model.log(ActionLogType.ENTITY, "Put entity " + id + " in group " + groupId);
    }

    public void disassociateEntity(int groupId, int id) throws Exception_Exception {
        Entity c = entity(id);
        if (!entity(groupId).children.remove(id) || !c.parents.remove(groupId)) {
            throw fault("Entity " + id + " is not in group " + groupId);
        }
        model.log(ActionLogType.ENTITY, "Took entity " + id + " out of group " + groupId);
    }

    public void clearNodePolicies(int id) throws Exception_Exception {
        node(id);
        model.policies.values().removeIf(p -> p.entityId == id);
        model.log(ActionLogType.POLICY, "Cleared the policies of node " + id);
    }

    static long ipv4(String text) throws Exception_Exception {
        Matcher m = IPV4.matcher(text == null ? "" : text.trim());
        long a = 0;
        for (int i = 1; m.matches() && i <= 4 && Integer.parseInt(m.group(i)) < 256; i++) {
            a = a << 8 | Integer.parseInt(m.group(i));
            if (i == 4) {
                return a;
            }
        }
        throw fault(text + " is not an IPv4 address");
    }

    // Every address of the range (but 0.0.0.0 and the network and broadcast addresses of the mask) answers as a node.
    public List<EntityDiscoverInfo> discoverEntities(String startIp, String endIp, String netMask, ProtocolType protocol,
            List<Property> properties) throws Exception_Exception {
        need(protocol, "The protocol type");
        long start = ipv4(startIp);
        long end = endIp == null || endIp.trim().isEmpty() ? start : ipv4(endIp);
        long host = netMask == null || netMask.trim().isEmpty() ? 0 : ~ipv4(netMask) & 0xFFFFFFFFL;
        if (end < start || end - start >= 4096) {
            throw fault("The range " + startIp + " - " + endIp + " must hold 1 to 4096 addresses");
        }
        List<EntityDiscoverInfo> found = new ArrayList<>();
        for (long a = start; a <= end; a++) {
            if (a != 0 && (host < 2 || (a & host) != 0 && (a & host) != host)) {
                found.add(found((a >> 24) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255), PLUGIN + CONNECTORS.get(0)));
            }
        }
        return found;
    }

    // -1: every entity; 0: the top level; else the group's members.
    List<Entity> pool(int id, EntityType type) throws Exception_Exception {
        Collection<Entity> from = id < 0 ? model.entities.values()
                : id == 0 ? model.entities.values().stream().filter(e -> e.parents.isEmpty()).collect(toList())
                : entity(id).children.stream().map(model.entities::get).collect(toList());
        return from.stream().filter(e -> type == null || e.type == type).collect(toList());
    }

    public List<Integer> enumerateEntities(int id, EntityType type) throws Exception_Exception {
        return ids(pool(id, type));
    }

    public List<EntityDetailedInfo> enumerateEntitiesWithDetails(int id, EntityType type) throws Exception_Exception {
        return pool(id, type).stream().map(StandInDcm::details).collect(toList());
    }

    List<Entity> find(EntityProperty property, String search, boolean fullMatch) throws Exception_Exception {
        String s = search == null ? "" : search.toLowerCase();
        need(property, "The entity property");
        return model.entities.values().stream().filter(e -> {
            String v = property == BMC_PASSWORD ? null : e.props.get(property);
            return v != null && (fullMatch ? v.equalsIgnoreCase(s) : v.toLowerCase().contains(s));
        }).collect(toList());
    }

    public List<Integer> findEntities(EntityProperty property, String search, boolean fullMatch) throws Exception_Exception {
        return ids(find(property, search, fullMatch));
    }

    public List<EntityDetailedInfo> findEntitiesWithDetails(EntityProperty property, String search, boolean fullMatch)
            throws Exception_Exception {
        return find(property, search, fullMatch).stream().map(StandInDcm::details).collect(toList());
    }

    static class Saved {
        int id;
        EntityType type;
        Map<EntityProperty, String> properties;
        List<Integer> children;
    }

    // A JSON list of the entities (without passwords) with their members.
    public void exportHierarchy(String fileName) throws Exception_Exception {
        List<Saved> saved = new ArrayList<>();
        for (Entity e : model.entities.values()) {
            Saved s = new Saved();
            s.id = e.id;
            s.type = e.type;
            s.properties = new EnumMap<>(e.props);
            s.properties.remove(BMC_PASSWORD);
            s.children = new ArrayList<>(e.children);
            saved.add(s);
        }
        try {
            Files.writeString(Paths.get(need(fileName, "The file name")), Model.GSON.toJson(saved));
        } catch (Exception_Exception ex) {
            throw ex;
        } catch (Exception ex) {
            throw fault("Cannot write " + fileName + ": " + ex);
        }
    }

    public void importHierarchy(String filePath, boolean force) throws Exception_Exception {
        Saved[] saved;
        try {
            saved = Model.GSON.fromJson(Files.readString(Paths.get(need(filePath, "The file path"))), Saved[].class);
        } catch (Exception_Exception ex) {
            throw ex;
        } catch (Exception ex) {
            throw fault("Cannot read " + filePath + ": " + ex);
        }
        Map<Integer, Integer> ids = new HashMap<>();
        for (Saved s : need(saved, "A hierarchy")) {
            ids.put(s.id, addEntity(s.type, properties(s.properties == null ? Map.of() : s.properties), force));
        }
        for (Saved s : saved) {
            for (int c : list(s.children)) {
                if (ids.containsKey(c)) {
                    associateEntity(ids.get(s.id), ids.get(c));
                }
            }
        }
    }

    public EnclosureBladeInfo getEnclosureAndBladeInfo(int id) throws Exception_Exception {
        Entity e = entity(id);
        Entity enclosure = e.type == ENCLOSURE ? e : model.physicalParent(e);
        if (enclosure == null || enclosure.type != ENCLOSURE) {
            throw fault("Entity " + id + " is neither an enclosure nor a blade in one");
        }
        EnclosureBladeInfo info = new EnclosureBladeInfo();
        info.setEnclosureId(enclosure.id);
        info.getBladeIds().addAll(enclosure.children);
        return info;
    }

    public List<Property> getEntityProperties(int id) throws Exception_Exception {
        return properties(entity(id).props);
    }

    public String getEntityProperty(int id, EntityProperty name) throws Exception_Exception {
        Entity e = entity(id);
        return need(name, "The property name") == BMC_PASSWORD ? null : e.props.get(name);
    }

    public List<Integer> getImmediateLogicalPredecessors(int id) throws Exception_Exception {
        return entity(id).parents.stream().filter(p -> model.entities.get(p).type == LOGICAL_GROUP).collect(toList());
    }

    // 0 when the entity is in no physical group.
    public int getPhysicalParent(int id) throws Exception_Exception {
        Entity parent = model.physicalParent(entity(id));
        return parent == null ? 0 : parent.id;
    }

    static String connector(String uname) throws Exception_Exception {
        if (uname == null || !uname.startsWith(PLUGIN) || !uname.endsWith("Plugin")) {
            throw fault("Connector " + uname + " does not exist");
        }
        return uname;
    }

    public EntityDiscoverInfo identifyEntity(String connector, List<Property> properties) throws Exception_Exception {
        // Nothing at the address is contacted, and any BMC_ADDRESS yields a node whose facts are
        // derived from the address text alone. A real server queries the device and fails when
        // nothing answers there.
        return found(need(props(properties).get(BMC_ADDRESS), "BMC_ADDRESS"), connector(connector));
    }

    // The protocol's own address (SNMP_ADDRESS...) or else the BMC address.
    public EntityDiscoverInfo identifyEntityByProtocol(ProtocolType protocol, List<Property> properties) throws Exception_Exception {
        Map<EntityProperty, String> p = props(properties);
        String own = need(protocol, "The protocol type") == ProtocolType.IPMI ? null : p.get(EntityProperty.valueOf(protocol.name() + "_ADDRESS"));
        return found(need(own == null ? p.get(BMC_ADDRESS) : own, "An address"), PLUGIN + CONNECTORS.get(0));
    }

    // Runs the node at full load for ten minutes.
    public void launchPTU(int id) throws Exception_Exception {
        Entity n = node(id);
        if (!model.on(n, model.now())) {
            throw fault("Node " + id + " is powered off");
        }
        n.stressFrom = model.now();
        n.stressUntil = n.stressFrom + 600000;
    }

    public void reconnectEntity(int id) throws Exception_Exception {
        Entity e = entity(id);
        if (e.type == NODE) {
            fillNode(e.props);
        }
    }

    // A node's address-derived facts are read again from its present BMC address.
    public void rediscoverEntity(int id) throws Exception_Exception {
        Entity e = entity(id);
        if (e.type == NODE) {
            e.props.keySet().removeAll(EnumSet.of(PLATFORM_ID, BMC_MAC_ADDRESS, BMC_GUID));
            fillNode(e.props);
        }
    }

    public void rediscoverNodeCapabilities(int id) throws Exception_Exception {
        Entity n = node(id);
        n.props.put(CAPABILITIES, CAPS);
        n.props.put(ORIGINAL_CAPABILITY, CAPS);
    }

    // Members left in no group go with it; readings are computed, so no collected data stays behind.
    public void removeEntity(int id, boolean deleteData) throws Exception_Exception {
        remove(entity(id));
    }

    void remove(Entity e) {
        if (model.entities.remove(e.id) == null) {
            return;
        }
        e.parents.forEach(p -> model.entities.get(p).children.remove(e.id));
        for (int c : e.children) {
            Entity child = model.entities.get(c);
            child.parents.remove(e.id);
            if (child.parents.isEmpty()) {
                remove(child);
            }
        }
        model.policies.values().removeIf(p -> p.entityId == e.id);
        model.watches.values().removeIf(w -> w.data.getEntityId() == e.id);
        model.log(ActionLogType.ENTITY, "Removed " + e.type.value() + " " + e.id + " (" + name(e) + ")");
        model.post(PredefinedEventType.ENTITY_REMOVED, "INFORMATIVE", e.id, 0, 0, "Entity removed: " + name(e), e.type.value());
    }

    // The type and the power status cannot be set (the status follows the power operations).
    public void setEntityProperties(int id, List<Property> properties, boolean force) throws Exception_Exception {
        Entity e = entity(id);
        props(properties).forEach((name, value) -> {
            if (name != ENTITY_TYPE && name != NODE_STATUS) {
                e.props.put(name, value);
            }
        });
        model.log(ActionLogType.ENTITY, "Set properties of entity " + id);
    }

    // ---- monitoring: every answer is a reading of the model at its time

    static Kind kind(MetricType type) {
        return type == MetricType.CPU_UTILIZATION ? Kind.CPU_UTIL : type == MetricType.MEMORY_UTILIZATION ? Kind.MEM_UTIL
                : type == MetricType.IO_UTILIZATION ? Kind.IO_UTIL : Kind.OUTLET;
    }

    // An aggregation period in milliseconds: a multiple of the sampling period.
    long step(int aggPeriod) {
        long p = model.period();
        return aggPeriod <= 0 ? p : Math.max(p, (aggPeriod * 1000L + p - 1) / p * p);
    }

    // {from, to}: the asked span within the data kept.
    long[] span(XMLGregorianCalendar from, XMLGregorianCalendar to) throws Exception_Exception {
        if (from != null && to != null && Model.millis(from) > Model.millis(to)) {
            throw fault("The start time is after the end time");
        }
        return new long[] {Math.max(model.oldest(), from == null ? Long.MIN_VALUE : Model.millis(from)),
            Math.min(model.latest(), to == null ? Long.MAX_VALUE : Model.millis(to))};
    }

    RawPtData raw(double value, long time) {
        RawPtData r = new RawPtData();
        r.setValue(value);
        r.setTime(Model.xml(time));
        r.setPeriod((int) (model.period() / 1000));
        return r;
    }

    static PtData pt(int id, double value, long time, long step) {
        PtData p = new PtData();
        p.setEntityId(id);
        p.setValue(value);
        p.setTime(Model.xml(time));
        p.setPeriod((int) (step / 1000));
        return p;
    }

    // Hands out up to 100 items; the rest stays under a handle (0: none left).
    int page(int handle, Typed items, List<Object> out) {
        while (out.size() < 100 && items.items.hasNext()) {
            out.add(items.items.next());
        }
        if (!items.items.hasNext()) {
            return 0;
        }
        int h = handle == 0 ? model.nextId() : handle;
        model.enumerations.put(h, items);
        return h;
    }

    @SuppressWarnings("unchecked")
    EnumerationRawData rawPage(int handle, Typed items) {
        EnumerationRawData page = new EnumerationRawData();
        page.setEnumerationHandle(page(handle, items, (List<Object>) (List<?>) page.getRawPtData()));
        return page;
    }

    @SuppressWarnings("unchecked")
    EnumerationData page(int handle, Typed items) {
        EnumerationData page = new EnumerationData();
        page.setEnumerationHandle(page(handle, items, (List<Object>) (List<?>) page.getPtData()));
        return page;
    }

    Typed next(int handle, Class<?> type) throws Exception_Exception {
        Typed items = model.enumerations.get(handle);
        if (items == null || items.type != type) {
            throw fault("Enumeration " + handle + " does not exist");
        }
        model.enumerations.remove(handle);
        return items;
    }

    EnumerationRawData dump(int id, Kind kind, String aggregate, XMLGregorianCalendar from, XMLGregorianCalendar to)
            throws Exception_Exception {
        List<Entity> list = List.of(entity(id));
        long[] r = span(from, to);
        long p = model.period();
        return rawPage(0, new Typed(RawPtData.class, Model.series(list, r[0], r[1], p, (x, t) -> raw(model.reading(x, kind, aggregate, t, p), t))));
    }

    // Per entity, per aggregation period: the AVG, MAX or MIN over it.
    EnumerationData data(List<Entity> list, Kind kind, String aggregate, XMLGregorianCalendar from, XMLGregorianCalendar to,
            int aggPeriod) throws Exception_Exception {
        long step = step(aggPeriod);
        long[] r = span(from, to);
        return page(0, new Typed(PtData.class, Model.series(list, r[0], r[1], step, (x, t) -> pt(x.id, model.reading(x, kind, aggregate, t, step), t, step))));
    }

    List<Entity> level(int id, AggregationLevel level) throws Exception_Exception {
        Entity e = entity(id);
        List<Entity> list = level == AggregationLevel.CHILDREN ? new ArrayList<>() : new ArrayList<>(List.of(e));
        if (level == AggregationLevel.CHILDREN || level == AggregationLevel.SELF_AND_CHILDREN) {
            e.children.forEach(c -> list.add(model.entities.get(c)));
        }
        return list;
    }

    public EnumerationRawData dumpMeasurementData(int id, QueryType q, XMLGregorianCalendar from, XMLGregorianCalendar to)
            throws Exception_Exception {
        return dump(id, Model.kind(need(q, "The query type")), q.name(), from, to);
    }

    public EnumerationRawData dumpMetricData(int id, MetricType m, XMLGregorianCalendar from, XMLGregorianCalendar to)
            throws Exception_Exception {
        return dump(id, kind(need(m, "The metric type")), "AVG", from, to);
    }

    public EnumerationData getQueryData(int id, QueryType q, AggregationLevel level, XMLGregorianCalendar from,
            XMLGregorianCalendar to, int aggPeriod) throws Exception_Exception {
        return data(level(id, level), Model.kind(need(q, "The query type")), q.name(), from, to, aggPeriod);
    }

    public EnumerationData getMetricData(int id, MetricType m, AggregationLevel level, XMLGregorianCalendar from,
            XMLGregorianCalendar to, int aggPeriod) throws Exception_Exception {
        return data(level(id, level), kind(need(m, "The metric type")), "AVG", from, to, aggPeriod);
    }

    public EnumerationData getBatchQueryData(List<Integer> ids, QueryType q, XMLGregorianCalendar from, XMLGregorianCalendar to,
            int aggPeriod) throws Exception_Exception {
        return data(entities(ids), Model.kind(need(q, "The query type")), q.name(), from, to, aggPeriod);
    }

    public EnumerationData getBatchMetricData(List<Integer> ids, MetricType m, XMLGregorianCalendar from, XMLGregorianCalendar to,
            int aggPeriod) throws Exception_Exception {
        return data(entities(ids), kind(need(m, "The metric type")), "AVG", from, to, aggPeriod);
    }

    public EnumerationData getNextData(int handle) throws Exception_Exception {
        return page(handle, next(handle, PtData.class));
    }

    public EnumerationRawData getNextRawData(int handle) throws Exception_Exception {
        return rawPage(handle, next(handle, RawPtData.class));
    }

    // An entity added after collection stopped has no reading yet: no value, no time.
    RawPtData latest(int id, Kind kind, String aggregate) throws Exception_Exception {
        Entity e = entity(id);
        RawPtData r = raw(e.added > model.latest() ? 0 : model.reading(e, kind, aggregate, model.latest(), model.period()), model.latest());
        r.setTime(e.added > model.latest() ? null : r.getTime());
        return r;
    }

    public RawPtData getLatestQueryData(int id, QueryType q) throws Exception_Exception {
        return latest(id, Model.kind(need(q, "The query type")), q.name());
    }

    public RawPtData getLatestMetricData(int id, MetricType m) throws Exception_Exception {
        return latest(id, kind(need(m, "The metric type")), "AVG");
    }

    // The sampling period and the longer standard periods that fit in the span.
    List<AggregationPeriod> periods(XMLGregorianCalendar from, XMLGregorianCalendar to, Object type) throws Exception_Exception {
        need(type, "The type");
        long[] r = span(from, to);
        int p = (int) (model.period() / 1000);
        List<AggregationPeriod> list = new ArrayList<>();
        for (int a : new int[] {p, 300, 900, 3600, 86400}) {
            if (r[0] <= r[1] && (a == p || a > p && a * 1000L <= r[1] - r[0])) {
                AggregationPeriod period = new AggregationPeriod();
                period.setPeriod(a);
                period.setStartTime(Model.xml(r[0]));
                period.setEndTime(Model.xml(r[1]));
                list.add(period);
            }
        }
        return list;
    }

    public List<AggregationPeriod> getQueryAggregationPeriodList(XMLGregorianCalendar from, XMLGregorianCalendar to, QueryType q)
            throws Exception_Exception {
        return periods(from, to, q);
    }

    public List<AggregationPeriod> getMetricAggregationPeriodList(XMLGregorianCalendar from, XMLGregorianCalendar to, MetricType m)
            throws Exception_Exception {
        return periods(from, to, m);
    }

    // PWR_LIMIT: the lowest power limit in force on the entity (0: none); POLICY_ACTIVE: how many of its policies act.
    double history(Entity e, HistoryType type, long t) {
        double limit = 0;
        int active = 0;
        for (Policy p : model.policies.values()) {
            if (p.entityId == e.id) {
                active += model.active(p, t) ? 1 : 0;
                if (p.type == PolicyType.POWER_LIMIT && p.enabled && model.scheduled(p, t)) {
                    limit = limit == 0 ? p.cap() : Math.min(limit, p.cap());
                }
            }
        }
        return type == HistoryType.PWR_LIMIT ? limit : active;
    }

    public EnumerationData getPolicyHistory(int id, HistoryType type, AggregationLevel level, XMLGregorianCalendar from,
            XMLGregorianCalendar to) throws Exception_Exception {
        need(type, "The history type");
        long[] r = span(from, to);
        long p = model.period();
        return page(0, new Typed(PtData.class, Model.series(level(id, level), r[0], r[1], p, (x, t) -> pt(x.id, history(x, type, t), t, p))));
    }

    // Over up to 288 points since `since` (a day at most): the lowest nonzero average or the highest maximum power.
    int observed(Entity e, long since, boolean highest) {
        long p = model.period();
        long t = model.latest();
        long from = Math.max(since, t - 86400000L);
        long step = Math.max(p, (t - from) / 288 / p * p);
        double best = highest ? 0 : Double.MAX_VALUE;
        for (; best == Double.MAX_VALUE || t >= from; t -= step) {
            double v = model.reading(e, Kind.POWER, highest ? "MAX" : "AVG", t, p);
            best = highest ? Math.max(best, v) : v > 0 ? Math.min(best, v) : t < from ? 0 : best;
        }
        return (int) Math.round(best);
    }

    public int getActiveIdlePowerEstimation(int id) throws Exception_Exception {
        Entity e = entity(id);
        return observed(e, e.idleSince, false);
    }

    public void resetActiveIdlePowerEstimation(int id) throws Exception_Exception {
        entity(id).idleSince = model.now();
    }

    public int getObservedMaxPower(int id) throws Exception_Exception {
        Entity e = entity(id);
        return observed(e, e.maxSince, true);
    }

    public void resetObservedMaxPower(int id) throws Exception_Exception {
        entity(id).maxSince = model.now();
    }

    // The mean over the nodes of how far each inlet is above (over-cooling: below) the recommended
    // temperature, as a share of the margin up to the allowed one, in percent.
    int cooling(int groupId, double allowed, double recommended, boolean over) throws Exception_Exception {
        List<Entity> nodes = model.nodes(entity(groupId));
        if (allowed <= recommended) {
            throw fault("The allowed temperature must be above the recommended temperature");
        }
        double sum = 0;
        for (Entity n : nodes) {
            double v = model.reading(n, Kind.INLET, "AVG", model.latest(), model.period());
            sum += Model.clamp((over ? recommended - v : v - recommended) / (allowed - recommended), 0, 1);
        }
        return nodes.isEmpty() ? 0 : (int) Math.round(100 * sum / nodes.size());
    }

    public int getCoolingIndicator(int groupId, int allowed, int recommended) throws Exception_Exception {
        return cooling(groupId, allowed, recommended, false);
    }

    public int getOverCoolingIndicator(int groupId, int allowed, int recommended) throws Exception_Exception {
        return cooling(groupId, allowed, recommended, true);
    }

    // The mean outlet minus inlet temperature of the powered nodes.
    int rise(Entity group) {
        long t = model.latest();
        return (int) Math.round(model.nodes(group).stream().filter(n -> model.on(n, t)).mapToDouble(
            n -> model.reading(n, Kind.OUTLET, "AVG", t, model.period()) - model.reading(n, Kind.INLET, "AVG", t, model.period())).average().orElse(0));
    }

    public int getTemperatureRise(int groupId) throws Exception_Exception {
        return rise(entity(groupId));
    }

    // {min, max, average, total, count} of a reading over the entity's nodes.
    double[] spread(Entity e, Kind kind) {
        double[] s = {Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0, 0};
        for (Entity n : model.nodes(e)) {
            double v = model.reading(n, kind, "AVG", model.latest(), model.period());
            s = new double[] {Math.min(s[0], v), Math.max(s[1], v), 0, round(s[3] + v, 1), s[4] + 1};
        }
        s[2] = s[4] == 0 ? 0 : round(s[3] / s[4], 1);
        return s[4] == 0 ? new double[5] : s;
    }

    public MeasurementDistributionInfo getInletTemperatureDistribution(int id) throws Exception_Exception {
        double[] s = spread(entity(id), Kind.INLET);
        MeasurementDistributionInfo info = new MeasurementDistributionInfo();
        info.setMinimum(s[0]);
        info.setMaximum(s[1]);
        info.setAverage(s[2]);
        info.setEntityCount((int) s[4]);
        return info;
    }

    public PowerDistributionInfo getPowerDistribution(int id) throws Exception_Exception {
        if (!entity(id).distribution) {
            throw fault("The power distribution of entity " + id + " is not being collected");
        }
        double[] s = spread(entity(id), Kind.POWER);
        PowerDistributionInfo info = new PowerDistributionInfo();
        info.setMinimum(s[0]);
        info.setMaximum(s[1]);
        info.setAverage(s[2]);
        info.setTotal(s[3]);
        return info;
    }

    public void startCollectingPowerDistribution(int id) throws Exception_Exception {
        entity(id).distribution = true;
    }

    public void stopCollectingPowerDistribution(int id) throws Exception_Exception {
        entity(id).distribution = false;
    }

    static final String[] SENSORS = {"Inlet", "CPU", "DIMM", "Outlet"};
    static final double[][] LIMITS = {{32, 38}, {85, 95}, {80, 90}, {55, 65}}; // warning, critical (Celsius)

    // A device's temperature sensors at t (a node has all four, other devices inlet and outlet).
    List<TemperatureHealthSensorData> sensors(Entity e, long t) {
        List<TemperatureHealthSensorData> list = new ArrayList<>();
        double inlet = model.inletCelsius(e, t);
        double u = model.util(e, t);
        double[] celsius = {inlet, inlet + 15 + 50 * u, inlet + 8 + 20 * u, inlet + 0.5 + 0.04 * model.power(e, t)};
        for (int i = 0; i < 4 && !Model.GROUPS.contains(e.type); i++) {
            if (e.type == NODE || i % 3 == 0) {
                TemperatureHealthSensorData s = new TemperatureHealthSensorData();
                s.setSensorName(SENSORS[i]);
                s.setReading(round(model.temperature(celsius[i]), 1));
                s.setStatus(celsius[i] >= LIMITS[i][1] ? "CRITICAL" : celsius[i] >= LIMITS[i][0] ? "WARNING" : "OK");
                list.add(s);
            }
        }
        return list;
    }

    // The worst sensor status of the entity, or of the devices in a group.
    HealthData health(Entity e, String type, long t) {
        int worst = 0;
        for (Entity d : model.under(e, EnumSet.complementOf(EnumSet.copyOf(Model.GROUPS)))) {
            for (TemperatureHealthSensorData s : sensors(d, t)) {
                worst = Math.max(worst, "OK WARNING CRITICAL".indexOf(s.getStatus()));
            }
        }
        HealthData h = new HealthData();
        h.setEntityId(e.id);
        h.setType(type == null || type.isEmpty() ? "TEMPERATURE" : type);
        h.setStatus(worst == 0 ? "OK" : worst < 10 ? "WARNING" : "CRITICAL");
        h.setTime(Model.xml(t));
        return h;
    }

    public List<HealthData> getLatestHealthDataById(List<Integer> ids, String type) throws Exception_Exception {
        return entities(ids).stream().map(e -> health(e, type, model.latest())).collect(toList());
    }

    public List<HealthData> getLatestUnhealthyEntityData() {
        return model.entities.values().stream().filter(e -> !Model.GROUPS.contains(e.type)).map(e -> health(e, null, model.latest()))
                .filter(h -> !h.getStatus().equals("OK")).collect(toList());
    }

    public List<Integer> getLatestUnhealthyEntities() {
        return getLatestUnhealthyEntityData().stream().map(HealthData::getEntityId).collect(toList());
    }

    public List<TelemetryData> getLatestTelemetry(int id) throws Exception_Exception {
        Entity e = entity(id);
        long t = model.latest();
        String degree = model.temperature(0) == 0 ? "C" : "F";
        String[] names = {"Power W", "Inlet temperature " + degree, "Outlet temperature " + degree, "CPU power W", "Memory power W",
            "CPU utilization %", "Memory utilization %", "IO utilization %"};
        List<TelemetryData> list = new ArrayList<>();
        for (Kind k : Kind.values()) {
            TelemetryData d = new TelemetryData();
            d.setName(names[k.ordinal()].substring(0, names[k.ordinal()].lastIndexOf(' ')));
            d.setUnit(names[k.ordinal()].substring(names[k.ordinal()].lastIndexOf(' ') + 1));
            d.setValue(model.reading(e, k, "AVG", t, model.period()));
            d.setTime(Model.xml(t));
            list.add(d);
        }
        return list;
    }

    public List<TemperatureHealthSensorData> getServerComponentTemperatureHealthStatus(int id) throws Exception_Exception {
        return sensors(node(id), model.latest());
    }

    // Mean utilizations and power over the last aggPeriod seconds (an hour when 0).
    WorkloadPattern pattern(Entity e, int aggPeriod) {
        long span = aggPeriod > 0 ? aggPeriod * 1000L : 3600000L;
        WorkloadPattern w = new WorkloadPattern();
        w.setCpuUtilization(model.reading(e, Kind.CPU_UTIL, "AVG", model.latest(), span));
        w.setMemoryUtilization(model.reading(e, Kind.MEM_UTIL, "AVG", model.latest(), span));
        w.setIoUtilization(model.reading(e, Kind.IO_UTIL, "AVG", model.latest(), span));
        w.setPower(model.reading(e, Kind.POWER, "AVG", model.latest(), span));
        return w;
    }

    // 0..100: the headroom left on a powered server once the workload is added to its own.
    double fit(Entity server, WorkloadPattern add, int aggPeriod) {
        WorkloadPattern own = pattern(server, aggPeriod);
        double worst = Math.max(own.getCpuUtilization() + add.getCpuUtilization(),
                Math.max(own.getMemoryUtilization() + add.getMemoryUtilization(), own.getIoUtilization() + add.getIoUtilization()));
        return model.on(server, model.now()) ? round(Model.clamp(100 - worst, 0, 100), 2) : 0;
    }

    List<ServerScore> rank(WorkloadPattern pattern, int aggPeriod, int except) {
        List<ServerScore> list = new ArrayList<>();
        for (Entity n : model.entities.values()) {
            if (n.type == NODE && n.id != except && model.on(n, model.now())) {
                ServerScore s = new ServerScore();
                s.setServerId(n.id);
                s.setScore(fit(n, pattern, aggPeriod));
                list.add(s);
            }
        }
        list.sort(Comparator.comparingDouble(ServerScore::getScore).reversed());
        return list;
    }

    public WorkloadPattern getWorkloadPattern(int id, int aggPeriod) throws Exception_Exception {
        return pattern(node(id), aggPeriod);
    }

    public double evaluateServerForWorkload(int id, WorkloadPattern pattern, int aggPeriod) throws Exception_Exception {
        return fit(node(id), need(pattern, "The workload pattern"), aggPeriod);
    }

    public double evaluateServerForMigration(int src, int dst, int aggPeriod) throws Exception_Exception {
        if (node(src) == node(dst)) {
            throw fault("The source and destination servers are the same");
        }
        return fit(node(dst), pattern(node(src), aggPeriod), aggPeriod);
    }

    public List<ServerScore> rankServersForMigration(int src, int aggPeriod) throws Exception_Exception {
        return rank(pattern(node(src), aggPeriod), aggPeriod, src);
    }

    public List<ServerScore> rankServersForWorkload(WorkloadPattern pattern, int aggPeriod) throws Exception_Exception {
        return rank(need(pattern, "The workload pattern"), aggPeriod, 0);
    }

    // ---- policies and power

    // Low priority entities get priority 0, high ones 1.
    static List<EntityPriority> priorities(List<Integer> low, List<Integer> high) {
        List<EntityPriority> list = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            for (Integer id : list(i == 0 ? low : high)) {
                EntityPriority p = new EntityPriority();
                p.setEntityId(id == null ? 0 : id);
                p.setPriority(i);
                list.add(p);
            }
        }
        return list;
    }

    // Checks and sets threshold, reserve budget, description and (when given) the priorities.
    Policy set(Policy p, int threshold, int reserveBudget, String description, List<EntityPriority> priorities)
            throws Exception_Exception {
        if (threshold <= 0 || reserveBudget < 0) {
            throw fault("The threshold must be positive and the reserve budget not negative");
        }
        for (EntityPriority e : priorities == null ? List.<EntityPriority>of() : priorities) {
            entity(need(e, "An entity priority").getEntityId());
        }
        p.threshold = threshold;
        p.reserveBudget = reserveBudget;
        p.description = description;
        p.priorities = priorities == null ? p.priorities : new ArrayList<>(priorities);
        model.log(ActionLogType.POLICY, "Set policy " + p.id + " (" + p.type.value() + " " + threshold + ") on entity " + p.entityId);
        return p;
    }

    int define(int id, PolicyType type, int threshold, int reserveBudget, String description, boolean enabled,
            List<EntityPriority> priorities) throws Exception_Exception {
        Policy p = new Policy();
        p.entityId = entity(id).id;
        p.type = need(type, "The policy type");
        p.enabled = enabled;
        p.id = model.nextId();
        model.policies.put(p.id, set(p, threshold, reserveBudget, description, list(priorities)));
        return p.id;
    }

    public int setPolicy(int id, PolicyType type, int threshold, String description, boolean enabled, List<Integer> low,
            List<Integer> high) throws Exception_Exception {
        return define(id, type, threshold, 0, description, enabled, priorities(low, high));
    }

    public int setPolicyEx(int id, PolicyType type, int threshold, int reserveBudget, String description, boolean enabled,
            List<EntityPriority> priorities) throws Exception_Exception {
        return define(id, type, threshold, reserveBudget, description, enabled, priorities);
    }

    public void updatePolicy(int policyId, int threshold, String description, boolean updateLists, List<Integer> low,
            List<Integer> high) throws Exception_Exception {
        Policy p = policy(policyId);
        set(p, threshold, p.reserveBudget, description, updateLists ? priorities(low, high) : null);
    }

    public void updatePolicyEx(int policyId, int threshold, int reserveBudget, String description, boolean updateLists,
            List<EntityPriority> priorities) throws Exception_Exception {
        set(policy(policyId), threshold, reserveBudget, description, updateLists ? list(priorities) : null);
    }

    public PolicyData getPolicyData(int policyId) throws Exception_Exception {
        Policy p = policy(policyId);
        PolicyData d = new PolicyData();
        d.setEntityId(p.entityId);
        d.setPolicyType(p.type);
        d.setThreshold(p.threshold);
        d.setPolicyDescription(p.description);
        p.priorities.forEach(e -> (e.getPriority() > 0 ? d.getHighPriorityList() : d.getLowPriorityList()).add(e.getEntityId()));
        return d;
    }

    public PolicyDataEx getPolicyDataEx(int policyId) throws Exception_Exception {
        Policy p = policy(policyId);
        PolicyDataEx d = new PolicyDataEx();
        d.setEntityId(p.entityId);
        d.setPolicyType(p.type);
        d.setThreshold(p.threshold);
        d.setReserveBudget(p.reserveBudget);
        d.setPolicyDescription(p.description);
        d.getPriorityList().addAll(p.priorities);
        d.setStartTime(p.start);
        d.setEndTime(p.end);
        d.setStartHour(p.startHour);
        d.setEndHour(p.endHour);
        d.getDays().addAll(p.days);
        return d;
    }

    public boolean getPolicyState(int policyId) throws Exception_Exception {
        return policy(policyId).enabled;
    }

    public void setPolicyState(int policyId, boolean enabled) throws Exception_Exception {
        policy(policyId).enabled = enabled;
        model.log(ActionLogType.POLICY, (enabled ? "Enabled" : "Disabled") + " policy " + policyId);
    }

    public boolean isPolicyActive(int policyId) throws Exception_Exception {
        return model.active(policy(policyId), model.now());
    }

    public void removePolicy(int policyId) throws Exception_Exception {
        model.policies.remove(policy(policyId).id);
        model.log(ActionLogType.POLICY, "Removed policy " + policyId);
    }

    // In force between the times (open when null), from startHour to endHour (all day when equal), on the days (all when none).
    public void schedulePolicy(int policyId, XMLGregorianCalendar from, XMLGregorianCalendar to, int startHour, int endHour,
            List<Day> days) throws Exception_Exception {
        Policy p = policy(policyId);
        span(from, to);
        if (Math.min(startHour, endHour) < 0 || Math.max(startHour, endHour) > 24) {
            throw fault("Hours run from 0 to 24");
        }
        p.start = from;
        p.end = to;
        p.startHour = startHour % 24;
        p.endHour = endHour % 24;
        p.days = new ArrayList<>(list(days));
        p.days.remove(null);
        model.log(ActionLogType.POLICY, "Scheduled policy " + policyId);
    }

    // 0 or less: every policy.
    public List<Integer> enumeratePolicies(int id) throws Exception_Exception {
        if (id > 0) {
            entity(id);
        }
        return model.policies.values().stream().filter(p -> id <= 0 || p.entityId == id).map(p -> p.id).collect(toList());
    }

    // The nodes of the given nodes and groups.
    List<Entity> nodes(List<Integer> ids) throws Exception_Exception {
        List<Entity> nodes = new ArrayList<>();
        for (Entity e : entities(ids)) {
            if (e.type != NODE && !Model.GROUPS.contains(e.type)) {
                throw fault("Entity " + e.id + " is neither a node nor a group");
            }
            model.nodes(e).stream().filter(n -> !nodes.contains(n)).forEach(nodes::add);
        }
        return nodes;
    }

    void power(List<Entity> nodes, boolean on, PowerOffOption option) {
        String how = on ? "on" : "off (" + (option == null ? PowerOffOption.SOFT_OFF : option).value() + ")";
        for (Entity n : nodes) {
            if (model.on(n, model.now()) != on) {
                model.setPower(n, on);
                model.log(ActionLogType.ENTITY, "Powered node " + n.id + " " + how);
                model.post(on ? PredefinedEventType.NODE_POWER_ON : PredefinedEventType.NODE_POWER_OFF, on ? "INFORMATIVE" : "WARNING",
                        n.id, 0, 0, "Node " + name(n) + " powered " + how, "NODE_STATUS " + (on ? "on" : "off"));
            }
        }
    }

    public void powerOn(List<Integer> ids) throws Exception_Exception {
        power(nodes(ids), true, null);
    }

    public void powerOnServer(int id) throws Exception_Exception {
        power(List.of(node(id)), true, null);
    }

    public void powerOff(List<Integer> ids, PowerOffOption option) throws Exception_Exception {
        power(nodes(ids), false, option);
    }

    public void powerOffServer(int id, PowerOffOption option) throws Exception_Exception {
        power(List.of(node(id)), false, option);
    }

    List<Entity> devices(int id) throws Exception_Exception {
        return model.under(entity(id), Model.DRAWING);
    }

    // Power saving lowers utilization by a fifth, unless performance feedback says performance suffers.
    public void startPowerSaving(int id) throws Exception_Exception {
        devices(id).forEach(d -> d.powerSaving = true);
    }

    public void stopPowerSaving(int id) throws Exception_Exception {
        devices(id).forEach(d -> d.powerSaving = false);
    }

    public void updatePerformanceFeedback(int id, boolean feedback) throws Exception_Exception {
        devices(id).forEach(d -> d.feedback = feedback);
    }

    // 0..1, or a percentage above 1.
    public void updateWorkloadIntensity(int id, double workload) throws Exception_Exception {
        if (workload < 0 || workload > 100) {
            throw fault("The workload intensity runs from 0 to 1 (or 0 to 100 %)");
        }
        devices(id).forEach(d -> d.workload = workload > 1 ? workload / 100 : workload);
    }

    public void disableCore(int id, int cores) throws Exception_Exception {
        if (cores < 0 || cores >= Model.CORES) {
            throw fault("0 to " + (Model.CORES - 1) + " of the " + Model.CORES + " cores can be disabled");
        }
        model.nodes(entity(id)).forEach(n -> n.disabledCores = cores);
    }

    // ---- events: custom events and notifications are checked by Model.check

    int watch(boolean notification, int id, CustomEventType type, ConditionOperator operator, int threshold, int evalPeriod,
            String description, boolean enabled) throws Exception_Exception {
        Watch w = new Watch();
        w.id = model.nextId();
        w.notification = notification;
        w.data = new CustomEventData();
        w.data.setEntityId(entity(id).id);
        w.data.setEventType(need(type, "The event type"));
        w.data.setConditionOperator(need(operator, "The condition operator"));
        update(w, threshold, evalPeriod, description);
        w.enabled = enabled;
        model.watches.put(w.id, w);
        return w.id;
    }

    Watch watch(int id, boolean notification) throws Exception_Exception {
        Watch w = model.watches.get(id);
        if (w == null || w.notification != notification) {
            throw fault((notification ? "Notification " : "Custom event ") + id + " does not exist");
        }
        return w;
    }

    // 0 or less: all of them.
    List<Integer> watches(int id, boolean notification) throws Exception_Exception {
        if (id > 0) {
            entity(id);
        }
        return model.watches.values().stream().filter(w -> w.notification == notification && (id <= 0 || w.data.getEntityId() == id))
                .map(w -> w.id).collect(toList());
    }

    void update(Watch w, int threshold, int evalPeriod, String description) throws Exception_Exception {
        if (evalPeriod < 0) {
            throw fault("The evaluation period must not be negative");
        }
        w.data.setThreshold(threshold);
        w.data.setEvalPeriod(evalPeriod);
        w.data.setEventDescription(description);
        w.holding = false;
        model.log(ActionLogType.EVENT, "Set " + (w.notification ? "notification " : "custom event ") + w.id + " on entity "
                + w.data.getEntityId() + ": " + w.data.getEventType().value() + " " + w.data.getConditionOperator().value() + " " + threshold);
    }

    Watch state(Watch w, boolean enable) {
        w.enabled = enable;
        w.holding = false;
        model.log(ActionLogType.EVENT, (enable ? "Enabled " : "Disabled ") + (w.notification ? "notification " : "custom event ") + w.id);
        return w;
    }

    public int defineCustomEvent(int id, CustomEventType type, ConditionOperator operator, int threshold, int evalPeriod,
            String description, boolean enabled) throws Exception_Exception {
        return watch(false, id, type, operator, threshold, evalPeriod, description, enabled);
    }

    public int defineNotification(int id, CustomEventType type, ConditionOperator operator, int threshold, int evalPeriod,
            String description, boolean enabled) throws Exception_Exception {
        return watch(true, id, type, operator, threshold, evalPeriod, description, enabled);
    }

    public List<Integer> enumerateCustomEvents(int id) throws Exception_Exception {
        return watches(id, false);
    }

    public List<Integer> enumerateNotifications(int id) throws Exception_Exception {
        return watches(id, true);
    }

    public CustomEventData getCustomEventData(int eventId) throws Exception_Exception {
        return watch(eventId, false).data;
    }

    public CustomEventData getNotificationData(int notificationId) throws Exception_Exception {
        return watch(notificationId, true).data;
    }

    public boolean getEventState(int eventId) throws Exception_Exception {
        return watch(eventId, false).enabled;
    }

    public boolean getNotificationState(int notificationId) throws Exception_Exception {
        return watch(notificationId, true).enabled;
    }

    public void setEventState(int eventId, boolean enable) throws Exception_Exception {
        state(watch(eventId, false), enable);
    }

    public void setNotificationState(int notificationId, boolean enable) throws Exception_Exception {
        state(watch(notificationId, true), enable);
    }

    public void updateCustomEvent(int eventId, int threshold, int evalPeriod, String description) throws Exception_Exception {
        update(watch(eventId, false), threshold, evalPeriod, description);
    }

    public void updateNotification(int notificationId, int threshold, int evalPeriod, String description) throws Exception_Exception {
        update(watch(notificationId, true), threshold, evalPeriod, description);
    }

    void remove(Watch w) {
        model.watches.remove(w.id);
        model.log(ActionLogType.EVENT, "Removed " + (w.notification ? "notification " : "custom event ") + w.id);
    }

    public void removeCustomEvent(int eventId) throws Exception_Exception {
        remove(watch(eventId, false));
    }

    public void removeNotification(int notificationId) throws Exception_Exception {
        remove(watch(notificationId, true));
    }

    // An http(s) URL; one already subscribed keeps its handler id.
    public int subscribeEventHandler(String url) throws Exception_Exception {
        try {
            if (!new URL(need(url, "The handler URL")).getProtocol().startsWith("http")) {
                throw new IllegalArgumentException("not http");
            }
        } catch (Exception_Exception ex) {
            throw ex;
        } catch (Exception ex) {
            throw fault("Invalid handler URL " + url + ": " + ex.getMessage());
        }
        for (Map.Entry<Integer, String[]> h : model.handlers.entrySet()) {
            if (h.getValue()[0].equals(url)) {
                return h.getKey();
            }
        }
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        int id = model.nextId();
        model.handlers.put(id, new String[] {url, Base64.getEncoder().encodeToString(key)});
        model.log(ActionLogType.EVENT, "Subscribed event handler " + id + " at " + url);
        return id;
    }

    public void unsubscribeEventHandler(int handlerId) throws Exception_Exception {
        model.handlers.remove(handlerId, item(model.handlers, handlerId, "Event handler"));
        model.log(ActionLogType.EVENT, "Unsubscribed event handler " + handlerId);
    }

    public List<Integer> enumerateEventHandlers() {
        return new ArrayList<>(model.handlers.keySet());
    }

    public String getEventHandler(int handlerId) throws Exception_Exception {
        return item(model.handlers, handlerId, "Event handler")[0];
    }

    public String getEventMessageAuthenticationKey(int handlerId) throws Exception_Exception {
        return item(model.handlers, handlerId, "Event handler")[1];
    }

    // The predefined events posted to the handlers.
    public List<PredefinedEventType> getPredefinedEventTypes() {
        return new ArrayList<>(model.subscribed);
    }

    public void subscribePredefinedEvent(List<PredefinedEventType> types) throws Exception_Exception {
        for (PredefinedEventType t : list(types)) {
            model.subscribed.add(need(t, "An event type"));
        }
        model.log(ActionLogType.EVENT, "Subscribed predefined events " + types);
    }

    public void unsubscribePredefinedEvent(List<PredefinedEventType> types) {
        model.subscribed.removeAll(list(types));
        model.log(ActionLogType.EVENT, "Unsubscribed predefined events " + types);
    }

    // ---- expert: the power profiles of a device model set its idle and maximum power

    // Adds (id 0) or replaces (id of the same kind) a profile.
    int profile(Object profile, int id) throws Exception_Exception {
        JsonObject j = Model.GSON.toJsonTree(need(profile, "The power profile")).getAsJsonObject();
        if (!j.has("model") || j.get("idlePower").getAsDouble() < 0 || j.get("maxPower").getAsDouble() < j.get("idlePower").getAsDouble()) {
            throw fault("A power profile needs a model and 0 <= idlePower <= maxPower");
        }
        int pid = id == 0 ? model.nextId() : removeProfile(id, profile.getClass());
        j.addProperty("profileId", pid);
        model.profiles.put(pid, Model.GSON.fromJson(j, profile.getClass()));
        return pid;
    }

    int removeProfile(int id, Class<?> type) throws Exception_Exception {
        Object old = model.profiles.get(id);
        if (old == null || old.getClass() != type) {
            throw fault("Power profile " + id + " does not exist");
        }
        model.profiles.remove(id);
        return id;
    }

    <T> List<T> profiles(Class<T> type) {
        return model.profiles.values().stream().filter(type::isInstance).map(type::cast).collect(toList());
    }

    public int addServerPowerProfile(ServerPowerProfile profile) throws Exception_Exception {
        return profile(profile, 0);
    }

    public int addNetworkDevicePowerProfile(NetworkDevicePowerProfile profile) throws Exception_Exception {
        return profile(profile, 0);
    }

    public int addStorageDevicePowerProfile(StorageDevicePowerProfile profile) throws Exception_Exception {
        return profile(profile, 0);
    }

    public void updateServerPowerProfile(ServerPowerProfile profile) throws Exception_Exception {
        profile(profile, need(profile, "The power profile").getProfileId());
    }

    public void updateNetworkDevicePowerProfile(NetworkDevicePowerProfile profile) throws Exception_Exception {
        profile(profile, need(profile, "The power profile").getProfileId());
    }

    public void updateStorageDevicePowerProfile(StorageDevicePowerProfile profile) throws Exception_Exception {
        profile(profile, need(profile, "The power profile").getProfileId());
    }

    public void removeServerPowerProfile(int id) throws Exception_Exception {
        removeProfile(id, ServerPowerProfile.class);
    }

    public void removeNetworkDevicePowerProfile(int id) throws Exception_Exception {
        removeProfile(id, NetworkDevicePowerProfile.class);
    }

    public void removeStorageDevicePowerProfile(int id) throws Exception_Exception {
        removeProfile(id, StorageDevicePowerProfile.class);
    }

    public List<ServerPowerProfile> enumerateServerPowerProfiles() {
        return profiles(ServerPowerProfile.class);
    }

    public List<NetworkDevicePowerProfile> enumerateNetworkDevicePowerProfiles() {
        return profiles(NetworkDevicePowerProfile.class);
    }

    public List<StorageDevicePowerProfile> enumerateStorageDevicePowerProfiles() {
        return profiles(StorageDevicePowerProfile.class);
    }

    public int addPowerModel(String description, List<PowerUtilizationData> points) throws Exception_Exception {
        List<PowerUtilizationData> list = new ArrayList<>(list(points));
        list.remove(null);
        if (list.size() < 2) {
            throw fault("A power model needs at least two utilization and power points");
        }
        list.sort(Comparator.comparingDouble(PowerUtilizationData::getUtilization));
        ModelInfo info = new ModelInfo();
        info.setModelId(model.nextId());
        info.setDescription(description);
        model.powerModels.put(info.getModelId(), list);
        model.powerModelInfos.put(info.getModelId(), info);
        return info.getModelId();
    }

    public List<ModelInfo> enumeratePowerModels() {
        return new ArrayList<>(model.powerModelInfos.values());
    }

    public void removePowerModel(int id) throws Exception_Exception {
        model.powerModels.remove(id, item(model.powerModels, id, "Power model"));
        model.powerModelInfos.remove(id);
    }

    // The mean power the model gives (linear between its points) over the utilization values.
    public double predictPower(int id, List<Double> utilizations) throws Exception_Exception {
        List<PowerUtilizationData> points = item(model.powerModels, id, "Power model");
        if (list(utilizations).isEmpty()) {
            throw fault("No utilization data");
        }
        double sum = 0;
        for (Double u : utilizations) {
            double x = Model.clamp(need(u, "A utilization"), points.get(0).getUtilization(), points.get(points.size() - 1).getUtilization());
            int i = 1;
            while (i < points.size() - 1 && points.get(i).getUtilization() < x) {
                i++;
            }
            PowerUtilizationData a = points.get(i - 1);
            PowerUtilizationData b = points.get(i);
            double width = b.getUtilization() - a.getUtilization();
            sum += width == 0 ? b.getPower() : a.getPower() + (b.getPower() - a.getPower()) * (x - a.getUtilization()) / width;
        }
        return round(sum / utilizations.size(), 2);
    }

    // Cooling against 27 (recommended) and 32 (allowed) degrees Celsius.
    public CoolingStatusInfo analyzeCoolingStatus(int roomId) throws Exception_Exception {
        Entity room = entity(roomId, Model.GROUPS, "a group");
        CoolingStatusInfo info = new CoolingStatusInfo();
        info.setCoolingIndicator(cooling(roomId, model.temperature(32), model.temperature(27), false));
        info.setOverCoolingIndicator(cooling(roomId, model.temperature(32), model.temperature(27), true));
        info.setTemperatureRise(rise(room));
        info.setAverageInletTemp(spread(room, Kind.INLET)[2]);
        return info;
    }

    // Under-used: below 20 % mean CPU utilization over the last hour.
    public EvaluationResult evaluateLowUtilizationServer(int id) throws Exception_Exception {
        EvaluationResult r = new EvaluationResult();
        r.setEntityId(id);
        r.setAverageUtilization(model.reading(node(id), Kind.CPU_UTIL, "AVG", model.latest(), 3600000L));
        r.setLowUtilization(r.getAverageUtilization() < 20);
        return r;
    }

    // A model is built ten seconds after rebuildFanFailureModel.
    FanFailureModelStatus fanModel(Entity n) {
        return n.fanModelAt < 0 ? FanFailureModelStatus.NOT_BUILT
                : model.now() - n.fanModelAt < 10000 ? FanFailureModelStatus.BUILDING : FanFailureModelStatus.READY;
    }

    // The least built model among the entity's nodes.
    public FanFailureModelStatus getFanFailureModelStatus(int id) throws Exception_Exception {
        return model.nodes(entity(id)).stream().map(this::fanModel).min(Comparator.naturalOrder()).orElse(FanFailureModelStatus.NOT_BUILT);
    }

    public void rebuildFanFailureModel(int id) throws Exception_Exception {
        List<Entity> nodes = model.nodes(entity(id));
        if (nodes.isEmpty()) {
            throw fault("Entity " + id + " has no nodes");
        }
        nodes.forEach(n -> n.fanModelAt = model.now());
    }

    // From the outlet temperature of each node whose model is ready, for its two fans.
    public List<PredictiveFanFailureInfo> getLatestPredictiveFanFailure() {
        List<PredictiveFanFailureInfo> list = new ArrayList<>();
        long t = model.latest();
        for (Entity n : model.entities.values()) {
            for (int fan = 1; fan <= 2 && n.type == NODE && fanModel(n) == FanFailureModelStatus.READY; fan++) {
                PredictiveFanFailureInfo info = new PredictiveFanFailureInfo();
                info.setEntityId(n.id);
                info.setFanName("FAN" + fan);
                double outlet = model.inletCelsius(n, t) + 0.5 + 0.04 * model.power(n, t);
                info.setProbability(round(Model.clamp((outlet - 30) / 60 + 0.02 * fan, 0, 1), 3));
                info.setTime(Model.xml(t));
                list.add(info);
            }
        }
        return list;
    }

    // The percentile (0..100) of the CPU utilization readings of the last hour; no ids: every node.
    public List<UtilizationMetric> getUtilizationMetrics(List<Integer> ids, double percentile) throws Exception_Exception {
        if (percentile < 0 || percentile > 100) {
            throw fault("The percentile runs from 0 to 100");
        }
        List<UtilizationMetric> metrics = new ArrayList<>();
        long p = model.period();
        long step = Math.max(p, 60000);
        for (Entity e : ids == null || ids.isEmpty() ? pool(-1, NODE) : entities(ids)) {
            double[] values = new double[(int) (3600000L / step)];
            for (int i = 0; i < values.length; i++) {
                values[i] = model.reading(e, Kind.CPU_UTIL, "AVG", model.latest() - i * step, p);
            }
            Arrays.sort(values);
            UtilizationMetric m = new UtilizationMetric();
            m.setEntityId(e.id);
            m.setUtilization(values[(int) Model.clamp(Math.ceil(percentile / 100 * values.length) - 1, 0, values.length - 1)]);
            metrics.add(m);
        }
        return metrics;
    }

    // ---- real-time management

    Entity outlets(int id) throws Exception_Exception {
        return entity(id, EnumSet.of(PDU, UPS), "a PDU or a UPS");
    }

    public List<String> getOutletState(int id) throws Exception_Exception {
        List<String> states = new ArrayList<>();
        for (boolean on : outlets(id).outlets) {
            states.add(on ? "on" : "off");
        }
        return states;
    }

    void outlet(int id, int port, boolean on) throws Exception_Exception {
        Entity e = outlets(id);
        if (port < 1 || port > e.outlets.length) {
            throw fault("Port " + port + " is not among outlets 1 to " + e.outlets.length);
        }
        e.outlets[port - 1] = on;
        model.log(ActionLogType.ENTITY, "Powered outlet " + port + " of entity " + id + (on ? " on" : " off"));
    }

    public void powerOnOutlet(int id, int port) throws Exception_Exception {
        outlet(id, port, true);
    }

    public void powerOffOutlet(int id, int port) throws Exception_Exception {
        outlet(id, port, false);
    }

    public RealTimePduData getRealTimePduData(int id) throws Exception_Exception {
        Entity e = entity(id, EnumSet.of(PDU), "a PDU");
        RealTimePduData d = new RealTimePduData();
        d.setPower(round(model.raw(e, model.now()), 1));
        // The voltage and current are derived from the modelled power rather than read from a
        // device, so they move only when that power does.
        d.setVoltage(round(230 - 0.002 * d.getPower(), 1));
        d.setCurrent(round(d.getPower() / d.getVoltage(), 2));
        d.setOutletCount(e.outlets.length);
        return d;
    }

    // A 1 kWh battery, full.
    public RealTimeUpsData getRealTimeUpsData(int id) throws Exception_Exception {
        Entity e = entity(id, EnumSet.of(UPS), "a UPS");
        RealTimeUpsData d = new RealTimeUpsData();
        // The input voltage and battery charge are fixed values in this stub, whereas a real
        // server reports what the UPS itself measures.
        d.setInputVoltage(230);
        d.setOutputPower(round(model.raw(e, model.now()), 1));
        d.setBatteryCharge(100);
        d.setRuntimeMinutes((int) Math.min(999, Math.round(60000 / Math.max(d.getOutputPower(), 1))));
        return d;
    }

    public List<ComponentFault> getRealTimeComponentFaults(int id) throws Exception_Exception {
        List<ComponentFault> faults = new ArrayList<>();
        for (TemperatureHealthSensorData s : sensors(entity(id), model.now())) {
            if (!s.getStatus().equals("OK")) {
                ComponentFault f = new ComponentFault();
                f.setComponent(s.getSensorName());
                f.setDescription(s.getSensorName() + " temperature " + s.getReading() + " is " + s.getStatus());
                faults.add(f);
            }
        }
        return faults;
    }

    public HealthData getRealtimeHealthDataById(int id) throws Exception_Exception {
        return health(entity(id), null, model.now());
    }

    // The MIB-2 system group of the entity, under the OID asked (all of it when none).
    public List<SnmpVariable> getRealTimeSnmpWalkData(int id, String oid) throws Exception_Exception {
        Entity e = entity(id);
        String root = oid == null ? "" : oid.trim().replaceFirst("^\\.", "");
        if (!root.matches("(\\d+(\\.\\d+)*)?")) {
            throw fault("Invalid OID " + oid);
        }
        Entity parent = model.physicalParent(e);
        String[] values = {e.props.getOrDefault(DEVICE_MODEL, e.type.value()), null, String.valueOf((model.now() - e.added) / 10),
            null, name(e), parent == null ? "" : name(parent)};
        List<SnmpVariable> list = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            String name = "1.3.6.1.2.1.1." + (i + 1) + ".0";
            if (values[i] != null && (root.isEmpty() || name.equals(root) || name.startsWith(root + "."))) {
                SnmpVariable v = new SnmpVariable();
                v.setOid(name);
                v.setValue(values[i]);
                list.add(v);
            }
        }
        return list;
    }

    // ---- general and configuration

    public String submitSecretKey(String key, String algorithm) throws Exception_Exception {
        int length;
        try {
            length = Base64.getDecoder().decode(need(key, "The key")).length;
        } catch (IllegalArgumentException ex) {
            throw fault("The key is not Base64: " + ex.getMessage());
        }
        if (need(algorithm, "The algorithm").trim().isEmpty() || algorithm.equalsIgnoreCase("AES") && length % 8 != 0
                || algorithm.equalsIgnoreCase("AES") && (length < 16 || length > 32)) {
            throw fault("A " + algorithm + " key of " + length + " bytes is not usable");
        }
        String handle = UUID.randomUUID().toString();
        model.secretKeys.put(handle, new String[] {key, algorithm});
        return handle;
    }

    public void deleteSecretKey(String handle) throws Exception_Exception {
        if (handle == null || model.secretKeys.remove(handle) == null) {
            throw fault("Secret key " + handle + " does not exist");
        }
    }

    public List<String> getActionLogRecords(ActionLogType type, XMLGregorianCalendar from, XMLGregorianCalendar to) {
        long start = from == null ? Long.MIN_VALUE : Model.millis(from);
        long end = to == null ? Long.MAX_VALUE : Model.millis(to);
        return model.actionLog.stream().filter(r -> (long) r[0] >= start && (long) r[0] <= end
                && (type == null || type == ActionLogType.ALL || type == r[1]))
                .map(r -> Model.xml((long) r[0]).toXMLFormat() + " " + r[1] + " " + r[2]).collect(toList());
    }

    public List<ConnectorInfo> getConnectorList() {
        List<ConnectorInfo> list = new ArrayList<>();
        for (String c : CONNECTORS) {
            ConnectorInfo info = new ConnectorInfo();
            info.setUname(PLUGIN + c);
            info.setDisplayName(DcmModel.getConnectorDisplyName(PLUGIN + c));
            list.add(info);
        }
        return list;
    }

    public List<PropertyEx> getConnectorPropertySet(String uname) throws Exception_Exception {
        connector(uname);
        List<PropertyEx> list = new ArrayList<>();
        for (EntityProperty p : List.of(BMC_ADDRESS, BMC_USER, BMC_PASSWORD, NAME, DERATED_PWR, CUSTOMIZED_INFO)) {
            PropertyEx x = new PropertyEx();
            x.setName(p);
            x.setRequired(list.size() < 3);
            list.add(x);
        }
        return list;
    }

    public XMLGregorianCalendar getSystemTime() {
        return Model.xml(model.now());
    }

    public String getVersion() {
        // A fixed string in this stub, whereas a real server reports its own version.
        return "1.0 (stand-in)";
    }

    // Off, the latest readings stay those of the moment collection stopped.
    public boolean getCollectionState() {
        return model.collectionOffSince < 0;
    }

    public void setCollectionState(boolean enabled) {
        model.collectionOffSince = enabled ? -1 : model.collectionOffSince < 0 ? model.now() : model.collectionOffSince;
    }

    public String getGlobalProperty(GlobalProperty property) throws Exception_Exception {
        return model.globals.get(need(property, "The global property"));
    }

    // SAMPLING_PERIOD 5..3600 s, DATA_RETENTION_PERIOD 1..3650 days, TEMPERATURE_UNIT CELSIUS or FAHRENHEIT; null: the default.
    public void setGlobalProperty(GlobalProperty property, String value) throws Exception_Exception {
        need(property, "The global property");
        String v = value == null ? Model.defaultGlobal(property) : value.trim().toUpperCase();
        boolean period = property == GlobalProperty.SAMPLING_PERIOD;
        double n = Model.number(v, -1);
        if (property == GlobalProperty.TEMPERATURE_UNIT ? !v.matches("CELSIUS|FAHRENHEIT")
                : n != Math.rint(n) || n < (period ? 5 : 1) || n > (period ? 3600 : 3650)) {
            throw fault("Invalid value " + value + " for " + property.value());
        }
        model.globals.put(property, property == GlobalProperty.TEMPERATURE_UNIT ? v : String.valueOf((long) n));
    }
}
