// Stand-in for the file system, users, process table and package database of one managed host,
// as the host agent sees them. No host agent runs here: each host is a folder
// java.io.tmpdir/ocp-agent-stub/<host ip>/ with fs/ (the host's files, an absolute host path /a/b
// is fs/a/b) and state/ (process table, installed packages, file owners, agent config and
// modules, as JSON and properties files).
package com.veldevel.ocp.stub.agent;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.executor.model.process.ProcessInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

class StubHost {

    /** the agent's home directory: relative paths in requests start here */
    static final String AGENT_HOME = "/home/admin/ocp_agent";
    static final String AGENT_PROCESS = "ocp_agentd";
    static final int AGENT_PORT = 8089;

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    final String ip;
    final Object lock;
    private final Path fsRoot;
    private final Path stateDir;

    StubHost(Path baseDir, String ip, List<String> seedUsers) {
        this.ip = ip;
        this.lock = LOCKS.computeIfAbsent(ip, k -> new Object());
        this.fsRoot = baseDir.resolve(ip).resolve("fs").toAbsolutePath().normalize();
        this.stateDir = baseDir.resolve(ip).resolve("state");
        synchronized (lock) {
            if (!Files.exists(fs("/etc/passwd"))) {
                init(seedUsers);
            }
        }
    }

    /** A host as it is once added to the platform: its users with their homes, and the agent running. */
    private void init(List<String> seedUsers) {
        StringBuilder passwd = new StringBuilder();
        int uid = 0;
        for (String user : seedUsers) {
            String home = "root".equals(user) ? "/root" : "/home/" + user;
            passwd.append(String.format("%s:x:%d:%d::%s:/bin/bash%n", user, uid, uid, home));
            mkdirs(home, user);
            uid = uid == 0 ? 500 : uid + 1;
        }
        mkdirs(AGENT_HOME, "root");
        writeFile("/etc/passwd", passwd.toString(), "root");
        List<ProcessInfo> processes = new ArrayList<>();
        processes.add(ProcessInfo.builder().pid(1000).name(AGENT_PROCESS).username("root").cwd(AGENT_HOME)
                .exe(AGENT_HOME + "/bin/" + AGENT_PROCESS).ports(new ArrayList<>(List.of(AGENT_PORT)))
                .startCommand(AGENT_HOME + "/bin/" + AGENT_PROCESS).build());
        saveProcesses(processes);
    }

    // ---- paths

    /** The folder of a host path; "file://" is dropped, a relative path starts at the agent home. */
    Path fs(String hostPath) {
        String p = Objects.requireNonNull(hostPath, "path").trim();
        if (p.startsWith("file://")) {
            p = p.substring("file://".length());
        }
        if (!p.startsWith("/")) {
            p = AGENT_HOME + "/" + p;
        }
        Path mapped = fsRoot.resolve(p.substring(1)).normalize();
        if (!mapped.startsWith(fsRoot)) {
            throw new IllegalArgumentException("path out of the host: " + hostPath);
        }
        return mapped;
    }

    String hostPath(Path mapped) {
        return "/" + fsRoot.relativize(mapped).toString().replace('\\', '/');
    }

    /** The host path with all links resolved, "" when it doesn't exist. */
    String realPath(String hostPath) {
        Path p = fs(hostPath);
        if (!Files.exists(p)) {
            return "";
        }
        try {
            return "/" + fsRoot.toRealPath().relativize(p.toRealPath()).toString().replace('\\', '/');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    boolean exists(String hostPath) {
        return Files.exists(fs(hostPath));
    }

    // ---- files

    String readFile(String hostPath) {
        Path p = fs(hostPath);
        try {
            // A missing path or a directory reads here as "", whereas on a Linux host reading
            // either one fails.
            return Files.isRegularFile(p) ? Files.readString(p) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void writeFile(String hostPath, String content, String owner) {
        Path p = fs(hostPath);
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setOwner(hostPath, owner);
    }

    void mkdirs(String hostPath, String owner) {
        try {
            Files.createDirectories(fs(hostPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setOwner(hostPath, owner);
    }

    /** A symbolic link at linkPath pointing to the host path target. */
    void symlink(String linkPath, String target) {
        Path link = fs(linkPath);
        try {
            Files.createDirectories(link.getParent());
            if (Files.isSymbolicLink(link) || Files.exists(link)) {
                delete(linkPath);
            }
            Files.createSymbolicLink(link, fs(target));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes a file or a directory tree (a link is removed, not followed). */
    void delete(String hostPath) {
        Path p = fs(hostPath);
        if (Files.isSymbolicLink(p)) {
            try {
                Files.delete(p);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (Files.exists(p)) {
            try {
                Files.walkFileTree(p, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String prefix = hostPath(p);
        Map<String, String> owners = readMap("owners.properties");
        if (owners.keySet().removeIf(k -> k.equals(prefix) || k.startsWith(prefix + "/"))) {
            writeMap("owners.properties", owners);
        }
    }

    /** Deletes what a directory holds, keeping the directory. */
    void clearDirectory(String hostPath) {
        Path p = fs(hostPath);
        if (!Files.isDirectory(p)) {
            return;
        }
        try (var children = Files.list(p)) {
            children.map(this::hostPath).collect(Collectors.toList()).forEach(this::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- owners and users

    void setOwner(String hostPath, String owner) {
        if (owner == null) {
            return;
        }
        Map<String, String> owners = readMap("owners.properties");
        owners.put(hostPath(fs(hostPath)), owner);
        writeMap("owners.properties", owners);
    }

    /** The owner recorded for the path or its nearest ancestor, null when none is. */
    String ownerOf(String hostPath) {
        // Owners are kept in state/owners.properties rather than on the files, so a path with no
        // entry of its own takes the owner of its nearest recorded ancestor, or gets null; on a
        // Linux host every file has its own owner.
        Map<String, String> owners = readMap("owners.properties");
        for (Path p = fs(hostPath); p != null && p.startsWith(fsRoot); p = p.getParent()) {
            String owner = owners.get(hostPath(p));
            if (owner != null) {
                return owner;
            }
        }
        return null;
    }

    boolean userExists(String user) {
        return Arrays.stream(readFile("/etc/passwd").split("\n"))
                .anyMatch(line -> line.startsWith(user + ":"));
    }

    // ---- processes

    List<ProcessInfo> processes() {
        return readList("processes.json", ProcessInfo.class);
    }

    void saveProcesses(List<ProcessInfo> processes) {
        writeJson("processes.json", processes);
    }

    /** The processes of the host at ip as its own table lists them; none when there is no such host. */
    static List<ProcessInfo> processesOf(Path baseDir, String ip) {
        Path file = baseDir.resolve(ip).resolve("state").resolve("processes.json");
        try {
            return Files.exists(file) ? Arrays.asList(MAPPER.readValue(file.toFile(), ProcessInfo[].class))
                    : Collections.emptyList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    ProcessInfo addProcess(String name, String user, String cwd, String exe, List<Integer> ports, String command) {
        List<ProcessInfo> processes = new ArrayList<>(processes());
        for (Integer port : ports) {
            processes.stream().filter(p -> p.getPorts() != null && p.getPorts().contains(port)).findAny()
                    .ifPresent(p -> {
                        throw new IllegalStateException(String.format("port %d on %s is in use by %s (pid %d)",
                                port, ip, p.getName(), p.getPid()));
                    });
        }
        // like an OS, pids are not given again right away: a restarted process gets a new one
        Map<String, String> pids = readMap("pid.properties");
        int pid = Math.max(Integer.parseInt(pids.getOrDefault("last", "999")),
                processes.stream().mapToInt(ProcessInfo::getPid).max().orElse(999)) + 1;
        pids.put("last", String.valueOf(pid));
        writeMap("pid.properties", pids);
        ProcessInfo process = ProcessInfo.builder().pid(pid).name(name).username(user).cwd(cwd).exe(exe)
                .ports(new ArrayList<>(ports)).startCommand(command).build();
        processes.add(process);
        saveProcesses(processes);
        return process;
    }

    // ---- state files

    <T> List<T> readList(String name, Class<T> type) {
        Path file = stateDir.resolve(name);
        try {
            return Files.exists(file) ? new ArrayList<>(MAPPER.readValue(file.toFile(),
                    MAPPER.getTypeFactory().constructCollectionType(List.class, type))) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void writeJson(String name, Object value) {
        try {
            writeState(name, MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Map<String, String> readMap(String name) {
        Map<String, String> map = new TreeMap<>();
        Path file = stateDir.resolve(name);
        if (Files.exists(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    int i = line.indexOf('=');
                    if (i > 0) {
                        map.put(line.substring(0, i), line.substring(i + 1).replace("\\n", "\n"));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return map;
    }

    void writeMap(String name, Map<String, String> map) {
        writeState(name, map.entrySet().stream()
                .map(e -> e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue().replace("\n", "\\n")))
                .collect(Collectors.joining("\n", "", "\n")));
    }

    private void writeState(String name, String content) {
        try {
            Files.createDirectories(stateDir);
            Path tmp = Files.createTempFile(stateDir, name, ".tmp");
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            Files.move(tmp, stateDir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
