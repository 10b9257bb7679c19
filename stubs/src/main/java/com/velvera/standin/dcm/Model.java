// Stand-in for the DCM server (not rebuilt): its in-memory state, the one model every reading comes from, and the events it posts.
package com.velvera.standin.dcm;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.intel.dcm.intf.wsdl.*;
import com.velvera.jdcm.data.DcmEvent;
import com.velvera.jdcm.events.handlers.DcmEventHandler;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Every reading is computed on request from the entity's id, its properties, the time and the
 * policies in force, and all state lives only in this object's maps, unlike the real server, which
 * reports power and temperature that it collects from the devices it manages.
 */
class Model {
    static final int OUTLETS = 8;
    static final int CORES = 16;
    static final Set<EntityType> GROUPS = EnumSet.range(EntityType.ENCLOSURE, EntityType.LOGICAL_GROUP);
    static final Set<EntityType> PHYSICAL = EnumSet.range(EntityType.ENCLOSURE, EntityType.DATACENTER);
    static final Set<EntityType> DRAWING = EnumSet.of(EntityType.NODE, EntityType.SWITCH, EntityType.STORAGE);
    static final Gson GSON = new Gson();
    private static final DatatypeFactory XML;

    static {
        try {
            XML = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    enum Kind { POWER, INLET, OUTLET, CPU_POWER, MEM_POWER, CPU_UTIL, MEM_UTIL, IO_UTIL }

    static class Entity {
        final int id;
        final EntityType type;
        final long added;
        final Map<EntityProperty, String> props = new EnumMap<>(EntityProperty.class);
        final Set<Integer> parents = new LinkedHashSet<>();
        final Set<Integer> children = new LinkedHashSet<>();
        final List<long[]> power = new ArrayList<>(); // a node's power changes: {time, 1 on / 0 off}
        boolean[] outlets; // PDU and UPS outlets, true when on
        double workload = 0.4;
        int disabledCores;
        boolean powerSaving, feedback, distribution;
        long stressFrom, stressUntil, maxSince, idleSince, fanModelAt = -1;

        Entity(int id, EntityType type, long added) {
            this.id = id;
            this.type = type;
            this.added = added;
            maxSince = idleSince = added;
        }
    }

    static class Policy {
        int id, entityId, threshold, reserveBudget, startHour, endHour;
        PolicyType type;
        String description;
        boolean enabled, active;
        List<EntityPriority> priorities = new ArrayList<>();
        XMLGregorianCalendar start, end;
        List<Day> days = new ArrayList<>();

        double cap() {
            return Math.max(0, threshold - reserveBudget);
        }
    }

    // A custom event or a notification.
    static class Watch {
        int id;
        boolean notification, enabled, holding;
        CustomEventData data;
    }

    // An enumeration still to be read, with the type of its items.
    static class Typed {
        final Class<?> type;
        final Iterator<?> items;

        Typed(Class<?> type, Iterator<?> items) {
            this.type = type;
            this.items = items;
        }
    }

    final Map<Integer, Entity> entities = new TreeMap<>();
    final Map<Integer, Policy> policies = new TreeMap<>();
    final Map<Integer, Watch> watches = new TreeMap<>();
    final Map<Integer, String[]> handlers = new TreeMap<>(); // id -> {url, message authentication key}
    final Set<PredefinedEventType> subscribed = EnumSet.noneOf(PredefinedEventType.class);
    final Map<Integer, Object> profiles = new TreeMap<>(); // server, network and storage power profiles
    final Map<Integer, List<PowerUtilizationData>> powerModels = new TreeMap<>();
    final Map<Integer, ModelInfo> powerModelInfos = new TreeMap<>();
    final Map<GlobalProperty, String> globals = new EnumMap<>(GlobalProperty.class);
    final Map<String, String[]> secretKeys = new LinkedHashMap<>(); // handle -> {base64 key, algorithm}
    final Deque<Object[]> actionLog = new ArrayDeque<>(); // {time, type, text}
    final Map<Integer, Typed> enumerations = new LinkedHashMap<Integer, Typed>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Typed> eldest) {
            return size() > 100;
        }
    };
    long collectionOffSince = -1;
    private int lastId;
    private long stateAt = -1; // within one reading, the power state at its end holds for all its points
    private final ExecutorService poster = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "dcm-standin-events");
        t.setDaemon(true);
        return t;
    });

    Model() {
        for (GlobalProperty p : GlobalProperty.values()) {
            globals.put(p, defaultGlobal(p));
        }
    }

    static String defaultGlobal(GlobalProperty p) {
        return p == GlobalProperty.SAMPLING_PERIOD ? "60" : p == GlobalProperty.DATA_RETENTION_PERIOD ? "30" : "CELSIUS";
    }

    int nextId() {
        return ++lastId;
    }

    long now() {
        return System.currentTimeMillis();
    }

    long period() {
        return 1000L * Integer.parseInt(globals.get(GlobalProperty.SAMPLING_PERIOD));
    }

    // The time of the latest reading: now, or when collection was switched off.
    long latest() {
        return collectionOffSince >= 0 ? collectionOffSince : now();
    }

    long oldest() {
        return latest() - 86400000L * Integer.parseInt(globals.get(GlobalProperty.DATA_RETENTION_PERIOD));
    }

    static XMLGregorianCalendar xml(long millis) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        return XML.newXMLGregorianCalendar(calendar);
    }

    static long millis(XMLGregorianCalendar time) {
        return time.toGregorianCalendar().getTimeInMillis();
    }

    void log(ActionLogType type, String text) {
        actionLog.addLast(new Object[] {now(), type, text});
        if (actionLog.size() > 1000) {
            actionLog.removeFirst();
        }
    }

    // ---- hierarchy

    // e itself and every entity below it whose type is in types, each once.
    List<Entity> under(Entity e, Set<EntityType> types) {
        List<Entity> found = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        Deque<Entity> todo = new ArrayDeque<>();
        todo.add(e);
        while (!todo.isEmpty()) {
            Entity x = todo.poll();
            if (!seen.add(x.id)) {
                continue;
            }
            if (types.contains(x.type)) {
                found.add(x);
            }
            for (int c : x.children) {
                todo.add(entities.get(c));
            }
        }
        return found;
    }

    List<Entity> nodes(Entity e) {
        return under(e, EnumSet.of(EntityType.NODE));
    }

    Set<Integer> ancestors(Entity e) {
        Set<Integer> up = new LinkedHashSet<>();
        Deque<Integer> todo = new ArrayDeque<>(e.parents);
        while (!todo.isEmpty()) {
            int p = todo.poll();
            if (up.add(p)) {
                todo.addAll(entities.get(p).parents);
            }
        }
        return up;
    }

    Entity physicalParent(Entity e) {
        for (int p : e.parents) {
            if (PHYSICAL.contains(entities.get(p).type)) {
                return entities.get(p);
            }
        }
        return null;
    }

    // ---- the reading model: per device a base from its id and properties, a slow time variation,
    // its power state, workload, outlets, profiles and the policies in force at that time.

    boolean on(Entity e, long t) {
        if (e.type != EntityType.NODE) {
            return true;
        }
        long when = stateAt >= 0 ? stateAt : t;
        long[] state = e.power.get(0);
        for (long[] change : e.power) {
            if (change[0] <= when) {
                state = change;
            }
        }
        return state[1] == 1;
    }

    void setPower(Entity node, boolean on) {
        node.power.add(new long[] {now(), on ? 1 : 0});
        node.props.put(EntityProperty.NODE_STATUS, on ? "on" : "off");
    }

    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static double number(String text, double otherwise) {
        try {
            return Double.parseDouble(text);
        } catch (NullPointerException | NumberFormatException ex) {
            return otherwise;
        }
    }

    static Class<?> profileClass(EntityType type) {
        return type == EntityType.NODE ? ServerPowerProfile.class
                : type == EntityType.SWITCH ? NetworkDevicePowerProfile.class : StorageDevicePowerProfile.class;
    }

    // {idle, max} power: a profile for the device model, else the node's power draw properties.
    double[] idleMax(Entity e) {
        String model = e.props.get(EntityProperty.DEVICE_MODEL);
        for (Object p : profiles.values()) {
            JsonObject j = GSON.toJsonTree(p).getAsJsonObject();
            if (p.getClass() == profileClass(e.type) && j.has("model") && j.get("model").getAsString().equalsIgnoreCase(model)) {
                return new double[] {j.get("idlePower").getAsDouble(), j.get("maxPower").getAsDouble()};
            }
        }
        if (e.type != EntityType.NODE) {
            return e.type == EntityType.SWITCH ? new double[] {60, 120} : new double[] {150, 300};
        }
        double max = number(e.props.get(EntityProperty.MAX_POWER_DRAW), 400);
        return new double[] {number(e.props.get(EntityProperty.MIN_POWER_DRAW), 0.45 * max), max};
    }

    // Utilization 0..1 of a device at t.
    double util(Entity e, long t) {
        if (!DRAWING.contains(e.type) || !on(e, t)) {
            return 0;
        }
        double u = t >= e.stressFrom && t < e.stressUntil ? 1
                : clamp(e.workload + 0.2 * Math.sin(2 * Math.PI * t / 1.2e6 + e.id), 0.02, 1);
        if (e.powerSaving && !e.feedback) { // feedback: performance suffers, so no saving
            u *= 0.8;
        }
        u *= (double) (CORES - e.disabledCores) / CORES;
        for (Policy p : applying(e, t, PolicyType.INLET_TEMPERATURE_LIMIT)) {
            if (value(entities.get(p.entityId), Kind.INLET, t) > p.threshold) {
                u = Math.min(u, 0.3);
            }
        }
        return u;
    }

    double outletLoad(Entity e, int port, long t) {
        return 40 + Math.floorMod(e.id * 31 + port * 17, 90) + 5 * Math.sin(2 * Math.PI * t / 9e5 + port);
    }

    // Power before power limits (a group: the sum of its devices).
    double raw(Entity e, long t) {
        double sum = 0;
        if (e.outlets != null) {
            for (int i = 0; i < e.outlets.length; i++) {
                sum += e.outlets[i] ? outletLoad(e, i + 1, t) : 0;
            }
            return sum;
        }
        if (!DRAWING.contains(e.type)) {
            for (Entity m : under(e, DRAWING)) {
                sum += raw(m, t);
            }
            return sum;
        }
        if (!on(e, t)) {
            return 0;
        }
        double[] r = idleMax(e);
        return r[0] + (r[1] - r[0]) * util(e, t);
    }

    // Power of a device with the power limits in force: a limit on a group scales its devices alike.
    double power(Entity e, long t) {
        double p = raw(e, t);
        if (!DRAWING.contains(e.type) || p == 0) {
            return p;
        }
        for (Policy q : applying(e, t, PolicyType.POWER_LIMIT)) {
            double total = q.entityId == e.id ? p : raw(entities.get(q.entityId), t);
            p *= total > q.cap() ? q.cap() / total : 1;
        }
        return p;
    }

    double temperature(double celsius) {
        return "FAHRENHEIT".equals(globals.get(GlobalProperty.TEMPERATURE_UNIT)) ? celsius * 9 / 5 + 32 : celsius;
    }

    double inletCelsius(Entity e, long t) {
        return 21 + e.id * 7 % 5 + 1.5 * Math.sin(2 * Math.PI * t / 1.8e6 + e.id / 3.0);
    }

    // The value of kind k of e at instant t; a group sums power and averages the rest over its devices.
    double value(Entity e, Kind k, long t) {
        if (GROUPS.contains(e.type)) {
            List<Entity> members = under(e, DRAWING);
            double sum = 0;
            for (Entity m : members) {
                sum += value(m, k, t);
            }
            boolean additive = k == Kind.POWER || k == Kind.CPU_POWER || k == Kind.MEM_POWER;
            return additive || members.isEmpty() ? sum : sum / members.size();
        }
        boolean node = e.type == EntityType.NODE;
        boolean running = DRAWING.contains(e.type) && on(e, t);
        switch (k) {
            case INLET:
                return temperature(inletCelsius(e, t));
            case OUTLET:
                return temperature(inletCelsius(e, t) + 0.5 + 0.04 * power(e, t));
            case POWER:
                return power(e, t);
            case CPU_POWER:
                return node ? power(e, t) * (0.3 + 0.3 * util(e, t)) : 0;
            case MEM_POWER:
                return node ? power(e, t) * 0.12 : 0;
            case CPU_UTIL:
                return 100 * util(e, t);
            case MEM_UTIL:
                return running ? 25 + 40 * util(e, t) : 0;
            default:
                return running ? 5 + 30 * util(e, t) : 0;
        }
    }

    static Kind kind(QueryType q) {
        return q == QueryType.AVG_CPU_PWR ? Kind.CPU_POWER : q == QueryType.AVG_MEM_PWR ? Kind.MEM_POWER
                : q.name().endsWith("INLET_TEMP") ? Kind.INLET : Kind.POWER;
    }

    // The reading over (end - span, end]: AVG, MAX or MIN (from the query name) of up to 12 points.
    double reading(Entity e, Kind k, String aggregate, long end, long span) {
        // Nothing is stored between readings: the aggregate comes from up to 12 values computed at
        // evenly spaced instants back from end, unlike the real server, which aggregates the
        // samples it has collected. For example, with the default 60 s period and a one-hour span,
        // 4 * 3600000 / 60000 = 240 is capped to 12, so values are taken every 300000 ms.
        int n = (int) Math.max(1, Math.min(12, 4 * span / period()));
        double sum = 0;
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        stateAt = end;
        try {
            for (int i = 0; i < n; i++) {
                double v = value(e, k, end - span * i / n);
                sum += v;
                max = Math.max(max, v);
                min = Math.min(min, v);
            }
        } finally {
            stateAt = -1;
        }
        double v = aggregate.startsWith("MAX") ? max : aggregate.startsWith("MIN") ? min : sum / n;
        return Math.round(v * 10) / 10.0;
    }

    // Lazily yields make(entity, t) for each entity and each multiple t of step in [from, to] since it was added.
    static <T> Iterator<T> series(List<Entity> list, long from, long to, long step, BiFunction<Entity, Long, T> make) {
        return new Iterator<T>() {
            int i;
            long t = first(0);

            long first(int k) {
                if (k >= list.size()) {
                    return Long.MAX_VALUE;
                }
                long f = Math.max(from, list.get(k).added - list.get(k).added % step);
                return f + Math.floorMod(-f, step);
            }

            @Override
            public boolean hasNext() {
                while (i < list.size() && t > to) {
                    t = first(++i);
                }
                return i < list.size();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                T v = make.apply(list.get(i), t);
                t += step;
                return v;
            }
        };
    }

    // ---- policies

    boolean scheduled(Policy p, long t) {
        if (p.start != null && t < millis(p.start) || p.end != null && t > millis(p.end)) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        if (!p.days.isEmpty() && !p.days.contains(Day.values()[c.get(Calendar.DAY_OF_WEEK) - 1])) {
            return false;
        }
        int h = c.get(Calendar.HOUR_OF_DAY);
        return p.startHour == p.endHour
                || (p.startHour < p.endHour ? h >= p.startHour && h < p.endHour : h >= p.startHour || h < p.endHour);
    }

    // The enabled, scheduled policies of a type on e or on a group above it.
    List<Policy> applying(Entity e, long t, PolicyType type) {
        List<Policy> found = new ArrayList<>();
        if (policies.isEmpty()) {
            return found;
        }
        Set<Integer> scope = ancestors(e);
        scope.add(e.id);
        for (Policy p : policies.values()) {
            if (p.type == type && p.enabled && scope.contains(p.entityId) && scheduled(p, t)) {
                found.add(p);
            }
        }
        return found;
    }

    // A policy is active when in force and its entity's reading passes its threshold (so it limits).
    boolean active(Policy p, long t) {
        Entity e = entities.get(p.entityId);
        if (e == null || !p.enabled || !scheduled(p, t)) {
            return false;
        }
        return p.type == PolicyType.POWER_LIMIT ? raw(e, t) > p.cap()
                : value(e, Kind.INLET, t) > p.threshold;
    }

    // ---- events

    void post(PredefinedEventType type, String severity, int entityId, int customEventId, int policyId,
            String information, String data) {
        if (handlers.isEmpty() || type != null && !subscribed.contains(type)) {
            return;
        }
        DcmEvent event = new DcmEvent();
        event.setSeverityLevel(severity);
        event.setPredefinedEventType(type == null ? null : type.value());
        event.setCustomEventId(customEventId);
        event.setPolicyId(policyId);
        event.setEntityId(entityId);
        event.setEventTime(xml(now()).toXMLFormat());
        event.setInformation(information);
        event.setData(data);
        List<String> urls = new ArrayList<>();
        for (String[] handler : handlers.values()) {
            urls.add(handler[0]);
        }
        poster.submit(() -> {
            for (String url : urls) {
                try {
                    DcmEventHandler.postEvent(url, event);
                } catch (IOException | RuntimeException ex) {
                    System.err.println("Event not delivered to " + url + ": " + ex);
                }
            }
        });
    }

    // Run every few seconds: custom events and notifications whose condition starts to hold, and
    // policies becoming active or inactive, are posted.
    void check() {
        long t = latest();
        for (Watch w : watches.values()) {
            Entity e = entities.get(w.data.getEntityId());
            if (!w.enabled || e == null) {
                w.holding = false;
                continue;
            }
            String q = w.data.getEventType().name();
            double v = reading(e, kind(QueryType.valueOf(q)), q, t, Math.max(period(), 1000L * w.data.getEvalPeriod()));
            int threshold = w.data.getThreshold();
            ConditionOperator op = w.data.getConditionOperator();
            boolean holds = op == ConditionOperator.GREATER_THAN ? v > threshold
                    : op == ConditionOperator.LESS_THAN ? v < threshold : Math.round(v) == threshold;
            if (holds && !w.holding) {
                String description = w.data.getEventDescription();
                post(null, w.notification ? "INFORMATIVE" : "CUSTOM", e.id, w.id, 0,
                        (w.notification ? "Notification " : "Custom event ") + w.id + (description == null ? "" : ": " + description),
                        q + " " + v + " " + w.data.getConditionOperator().value() + " " + threshold);
            }
            w.holding = holds;
        }
        for (Policy p : policies.values()) {
            boolean active = active(p, now());
            if (active != p.active) {
                p.active = active;
                post(active ? PredefinedEventType.POLICY_ACTIVATED : PredefinedEventType.POLICY_DEACTIVATED,
                        active ? "WARNING" : "INFORMATIVE", p.entityId, 0, p.id,
                        "Policy " + p.id + (active ? " activated" : " deactivated"), p.type.value() + " " + p.threshold);
            }
        }
    }
}
