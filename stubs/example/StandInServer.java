/*
 * Stand-in for the two hosts the app downloads from, served on this machine:
 * - events.example: the happenings search (/happenings/select/?...) and the dated abroad feed
 *   (/static/<yyyyMMdd>_events.xml);
 * - counter.example: the collected total (/wosp21/amount).
 * stubs/hosts points both names at 127.0.0.1. The data folder holds happenings.xml (all
 * happenings, in the feed's own format), abroad.xml (the abroad feed) and amount.txt (the total).
 * Files are read on every request; a missing file answers 404.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer
{
    private static final Pattern RANGE = Pattern.compile("(\\w+):\\[(\\S+) TO (\\S+)\\]");
    private static final Pattern GEOFILT = Pattern.compile("\\{!geofilt([^}]*)\\}");
    private static final Pattern ABROAD = Pattern.compile("/static/\\d{8}_events\\.xml");

    private final File data;
    private final int port;
    private HttpServer server;

    public StandInServer(File dataFolder, int port)
    {
        this.data = dataFolder;
        this.port = port;
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** args: the data folder, and optionally the port (80 when left out). */
    public static void main(String[] args) throws IOException
    {
        new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80).start();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "text/plain; charset=UTF-8";
        byte[] body;
        try
        {
            if (path.equals("/happenings/select/") || path.equals("/happenings/select"))
            {
                body = select(params(exchange.getRequestURI().getRawQuery()));
                type = "text/xml; charset=UTF-8";
            }
            else if (ABROAD.matcher(path).matches())
            {
                body = Files.readAllBytes(new File(data, "abroad.xml").toPath());
                type = "text/xml; charset=UTF-8";
            }
            else if (path.equals("/wosp21/amount"))
            {
                body = new String(Files.readAllBytes(new File(data, "amount.txt").toPath()), StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8);
            }
            else
            {
                status = 404;
                body = new byte[0];
            }
        }
        catch (IOException e)
        {
            status = 404;
            body = new byte[0];
        }
        catch (Exception e)
        {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> params(String rawQuery)
    {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null)
        {
            return params;
        }
        for (String pair : rawQuery.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Answers q (field:[from TO to], bounds NOW, * or a date; *:* or none for all), fq {!geofilt d=km}
     * around pt=lat,lon, sort geodist() asc|desc and rows (10 when left out), as the feed's XML.
     */
    private byte[] select(Map<String, String> params) throws Exception
    {
        Document source = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "happenings.xml"));
        NodeList all = source.getElementsByTagName("happening");
        List<Element> found = new ArrayList<Element>();
        for (int i = 0; i < all.getLength(); i++)
        {
            found.add((Element) all.item(i));
        }

        String q = params.get("q");
        if (q != null && !q.equals("*:*"))
        {
            // Only a single range clause is understood here. Solr's full query syntax, several
            // clauses, and date math such as NOW-1DAY or NOW/DAY are accepted by Solr, but here
            // they end in an exception and a 400 answer.
            Matcher range = RANGE.matcher(q.trim());
            if (!range.matches())
            {
                throw new IllegalArgumentException("q not understood: " + q);
            }
            String field = range.group(1);
            Instant from = bound(range.group(2));
            Instant to = bound(range.group(3));
            found.removeIf(h ->
            {
                // A happening without the queried field throws here, and the whole request answers
                // 400, where Solr leaves such a document out of a range match.
                Instant value = date(text(h, field));
                return (from != null && value.isBefore(from)) || (to != null && value.isAfter(to));
            });
        }

        String pt = params.get("pt");
        String fq = params.get("fq");
        if (fq != null)
        {
            // Only d and pt are read from the first {!geofilt}, sfield is ignored, each
            // happening's lat and lon children are used, and any other text in fq is not applied.
            // Solr needs sfield and also takes d from the request, whereas a missing d here fails
            // parsing with a 400.
            Matcher geofilt = GEOFILT.matcher(fq);
            if (!geofilt.find())
            {
                throw new IllegalArgumentException("fq not understood: " + fq);
            }
            String d = null;
            for (String local : geofilt.group(1).trim().split("\\s+"))
            {
                if (local.startsWith("d="))
                {
                    d = local.substring(2);
                }
                else if (local.startsWith("pt="))
                {
                    pt = local.substring(3);
                }
            }
            double km = Double.parseDouble(d);
            String centre = pt;
            found.removeIf(h -> distance(h, centre) > km);
        }

        String sort = params.get("sort");
        if (sort != null)
        {
            String[] parts = sort.trim().split("\\s+");
            // Only geodist() is sorted on, as one clause, while Solr sorts by fields and by
            // several comma-separated clauses.
            if (!parts[0].equals("geodist()"))
            {
                throw new IllegalArgumentException("sort not understood: " + sort);
            }
            String centre = pt;
            Comparator<Element> nearest = Comparator.comparingDouble(h -> distance(h, centre));
            found.sort(parts.length > 1 && parts[1].equals("desc") ? nearest.reversed() : nearest);
        }

        // Unlike Solr, start is not read, so every answer begins at the first match.
        int rows = params.containsKey("rows") ? Integer.parseInt(params.get("rows")) : 10;

        Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = answer.createElement("happenings");
        answer.appendChild(root);
        for (Element h : found.subList(0, Math.min(rows, found.size())))
        {
            root.appendChild(answer.importNode(h, true));
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(answer), new StreamResult(xml));
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Element happening, String tag)
    {
        return happening.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static Instant bound(String value)
    {
        if (value.equals("*"))
        {
            return null;
        }
        return value.equals("NOW") ? Instant.now() : date(value);
    }

    /** A date with a zone (2027-01-10T10:00:00Z) is taken as given; one without, in this machine's zone. */
    private static Instant date(String value)
    {
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(value, Instant::from, LocalDateTime::from);
        return parsed instanceof Instant ? (Instant) parsed : ((LocalDateTime) parsed).atZone(ZoneId.systemDefault()).toInstant();
    }

    /** Great-circle (haversine) distance in km from pt "lat,lon" to the happening. */
    private static double distance(Element happening, String pt)
    {
        String[] centre = pt.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(centre[0].trim()));
        double lon1 = Math.toRadians(Double.parseDouble(centre[1].trim()));
        double lat2 = Math.toRadians(Double.parseDouble(text(happening, "lat")));
        double lon2 = Math.toRadians(Double.parseDouble(text(happening, "lon")));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
        return 2 * 6371.0087714 * Math.asin(Math.sqrt(a));
    }
}
