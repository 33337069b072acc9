// Stand-in for Google's Drive v3 service, which cannot be reached here: an in-process HttpTransport
// that answers the requests CloudBackup sends (files.list with its queries, files.create for a
// folder, multipart upload, files.get alt=media, files.delete) from files kept in memory.
// Build a Drive on it with new Drive.Builder(new DriveServiceStub(), GsonFactory.getDefaultInstance(), null).
package com.brivotec.checklist.drivestub;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.Json;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServiceStub extends HttpTransport {

    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");
    private static final Pattern EQUALS = Pattern.compile("(name|mimeType|trashed) = ('([^']*)'|true|false)");

    private final Map<String, File> mFiles = new LinkedHashMap<>();
    private final Map<String, byte[]> mContents = new HashMap<>();

    @Override
    protected LowLevelHttpRequest buildRequest(final String method, final String url) {
        return new LowLevelHttpRequest() {
            // Every header, Authorization included, is dropped, so requests go through with no
            // credentials, where the Drive service answers 401.
            @Override
            public void addHeader(String name, String value) {
            }

            @Override
            public LowLevelHttpResponse execute() throws IOException {
                return answer(method, new GenericUrl(url), this);
            }
        };
    }

    private synchronized LowLevelHttpResponse answer(String method, GenericUrl url, LowLevelHttpRequest request) throws IOException {
        List<String> path = url.getPathParts();
        int files = path.indexOf("files");
        if (files < 0 || files + 2 < path.size()) return error(404, "Not Found");
        if (files + 1 == path.size()) {
            if (method.equals("GET")) return list((String) url.getFirst("q"), (String) url.getFirst("spaces"));
            if (method.equals("POST")) return create((String) url.getFirst("uploadType"), request);
            return error(405, "Method Not Allowed");
        }
        String id = path.get(files + 1);
        File file = mFiles.get(id);
        if (file == null) return error(404, "File not found: " + id + ".");
        if (method.equals("DELETE")) {
            delete(id);
            return new MockLowLevelHttpResponse().setStatusCode(204);
        }
        if (!method.equals("GET")) return error(405, "Method Not Allowed");
        if (!"media".equals(url.getFirst("alt"))) return json(summary(file));
        if (!mContents.containsKey(id)) return error(403, "Only files with binary content can be downloaded.");
        return new MockLowLevelHttpResponse().setContentType(file.getMimeType()).setContent(mContents.get(id));
    }

    private LowLevelHttpResponse list(String query, String spaces) throws IOException {
        List<String> spaceList = Arrays.asList((spaces == null ? "drive" : spaces).split(","));
        List<File> found = new ArrayList<>();
        for (File file : mFiles.values()) {
            if (!spaceList.contains(spaceOf(file))) continue;
            Boolean matches = matches(file, query);
            if (matches == null) return error(400, "Invalid Value");
            if (matches) found.add(summary(file));
        }
        // All matches come back in one page: pageSize, pageToken, orderBy and fields are not read,
        // while the service pages its results and returns a nextPageToken.
        return json(new FileList().setFiles(found));
    }

    // null when the query has a term this stand-in does not know
    private static Boolean matches(File file, String query) {
        if (query == null) return true;
        boolean matches = true;
        // Only terms joined by " and " are understood, each an "in parents" test or an equality on
        // name, mimeType or trashed; or, not, contains, != and escaped quotes, which the service
        // accepts, give 400 here.
        for (String term : query.trim().split(" and ")) {
            Matcher m = IN_PARENTS.matcher(term);
            if (m.matches()) {
                matches &= file.getParents().contains(m.group(1));
                continue;
            }
            m = EQUALS.matcher(term);
            if (!m.matches()) return null;
            String value = m.group(3) != null ? m.group(3) : m.group(2);
            if (m.group(1).equals("name")) matches &= value.equals(file.getName());
            else if (m.group(1).equals("mimeType")) matches &= value.equals(file.getMimeType());
            else matches &= value.equals(String.valueOf(file.getTrashed()));
        }
        return matches;
    }

    private LowLevelHttpResponse create(String uploadType, LowLevelHttpRequest request) throws IOException {
        byte[] metadata = body(request);
        byte[] content = null;
        if ("multipart".equals(uploadType)) {
            // multipart/related: the JSON metadata part, then the media part
            String contentType = request.getContentType();
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String[] parts = new String(metadata, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
            metadata = partBody(parts[1]);
            content = partBody(parts[2]);
        } else if (uploadType != null) {
            // The service also takes media and resumable uploads; here only multipart and
            // metadata-only creates work.
            return error(400, "Unsupported uploadType: " + uploadType);
        }
        File requested = JSON.fromString(new String(metadata, StandardCharsets.UTF_8), File.class);
        File file = new File()
                .setId(UUID.randomUUID().toString().replace("-", ""))
                .setName(requested.getName() == null ? "Untitled" : requested.getName())
                .setMimeType(requested.getMimeType() == null ? "application/octet-stream" : requested.getMimeType())
                .setParents(requested.getParents() == null ? Collections.singletonList("root") : requested.getParents())
                .setTrashed(false);
        mFiles.put(file.getId(), file);
        if (content != null) mContents.put(file.getId(), content);
        return json(summary(file));
    }

    // a folder goes with everything in it
    private void delete(String id) {
        mFiles.remove(id);
        mContents.remove(id);
        for (File file : new ArrayList<>(mFiles.values())) {
            if (file.getParents().contains(id) && mFiles.containsKey(file.getId())) delete(file.getId());
        }
    }

    // "appDataFolder" for files under the app folder, else "drive"
    private String spaceOf(File file) {
        String parent = file.getParents().get(0);
        while (mFiles.containsKey(parent)) parent = mFiles.get(parent).getParents().get(0);
        return parent.equals("appDataFolder") ? "appDataFolder" : "drive";
    }

    // the fields the service returns when a request names none
    private static File summary(File file) {
        return new File().setKind("drive#file").setId(file.getId()).setName(file.getName()).setMimeType(file.getMimeType());
    }

    // a part is "\r\n" headers "\r\n\r\n" body "\r\n"
    private static byte[] partBody(String part) {
        return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(LowLevelHttpRequest request) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (request.getStreamingContent() != null) request.getStreamingContent().writeTo(out);
        if (!"gzip".equals(request.getContentEncoding())) return out.toByteArray();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            return in.readAllBytes();
        }
    }

    private static LowLevelHttpResponse json(Object data) throws IOException {
        return new MockLowLevelHttpResponse().setContentType(Json.MEDIA_TYPE).setContent(JSON.toString(data));
    }

    private static LowLevelHttpResponse error(int code, String message) throws IOException {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        // The service's error body also carries an errors list with a domain and reason for each;
        // here only code and message are sent.
        return new MockLowLevelHttpResponse().setStatusCode(code).setContentType(Json.MEDIA_TYPE)
                .setContent(JSON.toString(Collections.singletonMap("error", error)));
    }
}
