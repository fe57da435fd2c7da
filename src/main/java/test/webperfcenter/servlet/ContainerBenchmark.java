/*
 * Serves generated HTML pages whose character length is padded to a fixed target for each scenario
 * and page, for measuring how a servlet container handles them. doGet wraps the body in a fixed
 * header and footer and picks between a help line and buildPage, depending on whether a Scenario
 * parameter is present. buildPage validates the indices against page_lengths and stores a byte
 * array in the session. It then lists every session attribute, adds a link to the next page,
 * optionally adds image tags from the images table, and pads with getExtraContent until the target
 * length is reached. The HttpSession is the only state carried between requests.
 */
package test.webperfcenter.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The servlet has no instance fields. Per-user data lives in the HttpSession, and both lookup
 * tables are static final and only read.
 */
public class ContainerBenchmark extends HttpServlet
{
  /**
   * The presence of this parameter decides between the help text and a benchmark page. Its integer
   * value indexes the first dimension of page_lengths and images.
   */
  private static final String PARAM_SCENARIO  = "Scenario";
  /**
   * A zero-based index into the second dimension of both tables; its raw text also becomes the
   * name of a session attribute.
   */
  private static final String PARAM_PAGE      = "Page";
  private static final String PARAM_IMAGES_ON = "ImagesOn";   // default to false


  /**
   * The header and footer are built here so that their combined length can be subtracted from the
   * page target inside buildPage.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    String header = "<HTML><HEAD><TITLE>Container Benchmark Servlet</TITLE></HEAD><BODY><P>";
    String footer = "</P></BODY></HTML>";
    String page_body = null;
    response.setContentType("text/html");
    // Passing true creates a session if none exists, so buildPage always receives a session it can
    // write an attribute into.
    HttpSession session = request.getSession(true);
    String scenario_string = request.getParameter(PARAM_SCENARIO);
    if(scenario_string == null)
    {
      page_body = buildHelpPage();
    }
    else
    {
      // The wrapper length is 70 + 18 = 88 characters, so the padding inside buildPage accounts
      // for the text printed around the body.
      page_body = buildPage(request, session, header.length() + footer.length());
    }
    PrintWriter writer = response.getWriter();
    writer.print(header);
    writer.print(page_body);
    writer.print(footer);
    writer.close();

    return;
  }


  /**
   * Returns the body text, or a short "Oops!" message if a parameter cannot be parsed or is out of
   * range; in those cases nothing is stored in the session.
   */
  private String buildPage(HttpServletRequest request, HttpSession session, int wrapper_length)
  {
    StringBuffer content = new StringBuffer();

    String scenario_string = request.getParameter(PARAM_SCENARIO);
    String pagenum_string = request.getParameter(PARAM_PAGE);
    String images_string = request.getParameter(PARAM_IMAGES_ON);

    // So let's set some defaults...
    int scenario = 0;
    int pagenum = 0;
    boolean show_images = false;

    // Now deal with the defaults...
    try
    {
      // A non-numeric value such as "abc" throws NumberFormatException and is handled below. An
      // absent Page parameter leaves pagenum at 0.
      scenario = Integer.parseInt(scenario_string);
      if(pagenum_string != null)
      {
        pagenum = Integer.parseInt(pagenum_string);
      }
    }
    catch(NumberFormatException e)
    {
      e.printStackTrace();
      // The exception message quotes the offending input, so it is escaped; for example '<b>'
      // comes out as &lt;b&gt;.
      return new StringBuffer().append("Oops!: ").append(escapeHtml(e.getMessage())).toString();
    }
    // Both checks use page_lengths, and images has the same number of pages per scenario (1, 5 and
    // 20), so the indices that pass are valid for both tables.
    if(scenario < 0 || scenario >= page_lengths.length)
    {
      return new StringBuffer().append("Oops!: unknown scenario ").append(scenario).toString();
    }
    if(pagenum < 0 || pagenum >= page_lengths[scenario].length)
    {
      return new StringBuffer().append("Oops!: unknown page ").append(pagenum).toString();
    }
    if(images_string != null)
    {
      // Boolean.valueOf yields true only for "true" in any letter case; values such as "1" or
      // "yes" give false.
      show_images = Boolean.valueOf(images_string).booleanValue();
    }

    // The page name (pagenum_string) is used as the attribute name; default to page 0
    if(pagenum_string == null)
    {
      // The attribute name is the raw parameter text, not the parsed number, so "02" and "2"
      // create two separate attributes. Defaulting to "0" matches pagenum 0.
      pagenum_string = "0";
    }

    // Set a session attribute
    session.setAttribute(pagenum_string, new byte[(pagenum+1)*10]);

    // Loop over the session attributes
    Enumeration attribute_names = session.getAttributeNames();
    // The list's opening tag is written only when the first attribute is reached, and the closing
    // tag only if one was written, so an empty enumeration adds nothing.
    boolean first = true;
    while (attribute_names.hasMoreElements())
    {
      if(true == first)
      {
        content.append("<P>Attributes:<UL>");
        first = false;
      }
      content.append("<LI>");
      String name = (String)attribute_names.nextElement();
      content.append(name);
      content.append("=");
      Object value = session.getAttribute(name);
      // Byte arrays are shown by size rather than content; for example, page 2 stores (2+1)*10 =
      // 30 bytes, which appears as "2=(30 bytes)". Any other value is shown via toString.
      if(value instanceof byte[])
      {
        content.append("(");
        content.append(((byte[])value).length);
        content.append(" bytes)");
      }
      else
      {
        content.append(value.toString());
      }
      content.append("</LI>");
    }
    if(!first)
    {
      content.append("</UL></P>");
    }

    // Okay, configure the link to the next page and we're on our way!
    int pages_in_scenario = page_lengths[scenario].length;
    // Only pages before the last index get a link; scenario 1 has 5 pages, so page 4 shows "Last
    // page!" instead.
    if(pagenum < (pages_in_scenario - 1))
    {
      content.append("<A HREF=\"");
      content.append(request.getContextPath());
      content.append(request.getServletPath());
      content.append('?');
      content.append(PARAM_SCENARIO);
      content.append('=');
      content.append(scenario);
      content.append('&');
      content.append(PARAM_PAGE);
      content.append('=');
      content.append(pagenum + 1);
      // The flag is carried to the next page only when it is true; leaving it out makes the next
      // page fall back to no images.
      if(show_images)
      {
        content.append('&');
        content.append(PARAM_IMAGES_ON);
        content.append('=');
        content.append(show_images);
      }
      content.append("\">Next Page</A><BR>");
    }
    else
    {
      content.append("Last page!<BR>");
    }

    // Now add the requested images to the HTML
    if(show_images)
    {
      // Image names are taken from the same scenario and page cell as the length target. Each name
      // becomes a URL under the context path's /resources/ folder.
      String[][] image_names = images[scenario];
      for(int ii=0; ii< image_names[pagenum].length; ii++)
      {
        String image_url = new StringBuffer().append(request.getContextPath()).append("/resources/").append(image_names[pagenum][ii]).toString();
        content.append(
            new StringBuffer()
            .append("<IMG SRC=\"")
            .append(image_url)
            .append("\">")
            .toString()
        );
      }
    }
    content.append("<P>");

    // Add extra content to ensure we reach our length requirements
    int page_length = page_lengths[scenario][pagenum];
    // For example, with a target of 20000, a wrapper of 88 and content of 1500 characters, 18412
    // characters of padding are added. Lengths are counted in characters, not bytes. If the
    // content already meets or exceeds the target, no padding is added and the page comes out
    // longer than the target.
    int extra_required = page_length - (wrapper_length + content.length());
    if(extra_required > 0)
    {
      content.append(getExtraContent(extra_required));
    }

    return content.toString();
  }

  // Escapes text so it can be written safely into the HTML body
  private static String escapeHtml(String text)
  {
    // A null message becomes the literal text "null" rather than throwing an exception.
    if(text == null)
    {
      return "null";
    }
    // The initial capacity equals the input length; the buffer grows whenever an entity replaces a
    // single character.
    StringBuffer escaped = new StringBuffer(text.length());
    for(int ii=0; ii < text.length(); ii++)
    {
      char c = text.charAt(ii);
      switch(c)
      {
        case '&':  escaped.append("&amp;");  break;
        case '<':  escaped.append("&lt;");   break;
        case '>':  escaped.append("&gt;");   break;
        case '"':  escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;");  break;
        default:   escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Emits dots in runs of 96, separated by "<BR>". The "ii += 3" plus the loop increment advance
   * the index by 4, the length of "<BR>", so the index tracks the number of characters written.
   * For len 100 the result is 96 dots plus "<BR>", exactly 100 characters. If a "<BR>" starts
   * within the last three positions, the output overshoots by up to 3; for example, len 98 gives
   * 100 characters, which the len+5 capacity covers.
   */
  private String getExtraContent(int len)
  {
    StringBuffer buffer = new StringBuffer(len+5);
    int count = 0;
    for(int ii=0; ii < len; ii++)
    {
      if(count < 96)
      {
        buffer.append('.');
        count++;
      }
      else
      {
        buffer.append("<BR>");
        ii += 3;
        count = 0;
      }
    }
    return buffer.toString();
  }

  private String buildHelpPage()
  {
    // Returned when Scenario is absent. doGet still wraps this text in the header and footer, but
    // no padding is added.
    return "You didn't specify which scenario to benchmark!";
  }


  /**
   * This table describes the page lengths.
   *
   * First dimensional index is the scenario number. There are 3 scenarios:
   *   0 is the one page reference
   *   1 is the multi-page small content
   *   2 is the multi-page larger content
   *
   * Second dimensional index is the page number. This index value starts at 0.
   * For each scenario, the first page is a sample of varied content. Subsequent
   * pages are either uniform, or progressively smaller.
   */
  private static final int[][] page_lengths = {
    /* first page scenario */ {
      60000
    },
    /* multi-page small content increasing over time scenario */ {
      60000,
      40000,
      20000, 20000, 20000
    },
    /* multi-page larger content increasing over time scenario */ {
      60000,
      40000,
      20000, 20000, 20000,
      60000,
      40000,
      20000, 20000, 20000,
      60000,
      40000,
      20000, 20000, 20000,
      60000,
      40000,
      20000, 20000, 20000
    }
  };


  /**
   * This table describes the image files to use. Array indices are arranged in
   * the same manner as the lengths table, but the goal is to make it easy to
   * calculate the number of bytes that our reference image contents will
   * occupy. Each reference image will keep track of its own size, usually 500,
   * 2500 or 10000 bytes.
   */
  private static final String[][][] images = {
    /* first page scenario */ {
      {
        "500b-01.png",
        "500b-02.png",
        "500b-03.png",
        "500b-04.png",
        "500b-05.png",
        "500b-06.png",
        "500b-07.png",
        "500b-08.png",
        "500b-09.png",
        "500b-10.png",
        "500b-11.png",
        "500b-12.png",
        "500b-13.png",
        "500b-14.png",
        "500b-15.png",
        "2500b-01.png",
        "2500b-02.png",
        "2500b-03.png",
        "2500b-04.png",
        "2500b-05.png",
        "2500b-06.png",
        "2500b-07.png",
        "2500b-08.png",
        "2500b-09.png",
        "2500b-10.png",
        "5000b-01.png",
        "5000b-02.png",
        "5000b-03.png",
        "5000b-04.png",
        "10000b-01.png"
      }
    },
    /* multi-page small content increasing over time scenario */ {
      {
        "500b-01.png",
        "500b-02.png",
        "500b-03.png",
        "500b-04.png",
        "500b-05.png",
        "500b-06.png",
        "500b-07.png",
        "500b-08.png",
        "500b-09.png",
        "500b-10.png",
        "500b-11.png",
        "500b-12.png",
        "500b-13.png",
        "500b-14.png",
        "500b-15.png",
        "2500b-01.png",
        "2500b-02.png",
        "2500b-03.png",
        "2500b-04.png",
        "2500b-05.png",
        "2500b-06.png",
        "2500b-07.png",
        "2500b-08.png",
        "2500b-09.png",
        "2500b-10.png",
        "5000b-01.png",
        "5000b-02.png",
        "5000b-03.png",
        "5000b-04.png",
        "10000b-01.png"
      },
      {
        "500b-16.png",
        "500b-17.png",
        "500b-18.png",
        "500b-19.png",
        "500b-20.png",
        "2500b-11.png",
        "10000b-02.png"
      },
      {
        "500b-21.png",
        "500b-22.png",
        "500b-23.png",
        "500b-24.png",
        "500b-25.png",
        "2500b-12.png",
        "10000b-03.png"
      },
      {
        "500b-26.png",
        "500b-27.png",
        "500b-28.png",
        "500b-29.png",
        "500b-30.png",
        "2500b-13.png",
        "10000b-04.png"
      },
      {
        "500b-31.png",
        "500b-32.png",
        "500b-33.png",
        "500b-34.png",
        "500b-35.png",
        "2500b-14.png",
        "10000b-05.png"
      }
    },
    /* multi-page larger content increasing over time scenario */ {
      {
        "500b-01.png",
        "500b-02.png",
        "500b-03.png",
        "500b-04.png",
        "500b-05.png",
        "500b-06.png",
        "500b-07.png",
        "500b-08.png",
        "500b-09.png",
        "500b-10.png",
        "500b-11.png",
        "500b-12.png",
        "500b-13.png",
        "500b-14.png",
        "500b-15.png",
        "2500b-01.png",
        "2500b-02.png",
        "2500b-03.png",
        "2500b-04.png",
        "2500b-05.png",
        "2500b-06.png",
        "2500b-07.png",
        "2500b-08.png",
        "2500b-09.png",
        "2500b-10.png",
        "5000b-01.png",
        "5000b-02.png",
        "5000b-03.png",
        "5000b-04.png",
        "10000b-01.png"
      },
      {
        "500b-16.png",
        "500b-17.png",
        "500b-18.png",
        "2500b-11.png",
        "10000b-02.png"
      },
      {
        "500b-19.png",
        "500b-20.png",
        "500b-21.png",
        "2500b-12.png",
        "10000b-03.png"
      },
      {
        "500b-22.png",
        "500b-23.png",
        "500b-24.png",
        "2500b-13.png",
        "10000b-04.png"
      },
      {
        "500b-25.png",
        "500b-26.png",
        "500b-27.png",
        "2500b-14.png",
        "10000b-05.png"
      },
      {
        "500b-28.png",
        "500b-29.png",
        "500b-30.png",
        "2500b-15.png",
        "10000b-06.png"
      },
      {
        "500b-31.png",
        "500b-32.png",
        "500b-33.png",
        "2500b-16.png",
        "10000b-07.png"
      },
      {
        "500b-34.png",
        "500b-35.png",
        "500b-36.png",
        "2500b-17.png",
        "10000b-08.png"
      },
      {
        "500b-37.png",
        "500b-38.png",
        "500b-39.png",
        "2500b-18.png",
        "10000b-09.png"
      },
      {
        "500b-40.png",
        "500b-41.png",
        "500b-42.png",
        "2500b-19.png",
        "10000b-10.png"
      },
      {
        "500b-43.png",
        "500b-44.png",
        "500b-45.png",
        "2500b-20.png",
        "10000b-11.png"
      },
      {
        "500b-46.png",
        "500b-47.png",
        "500b-48.png",
        "2500b-21.png",
        "10000b-12.png"
      },
      {
        "500b-49.png",
        "500b-50.png",
        "500b-51.png",
        "2500b-22.png",
        "10000b-13.png"
      },
      {
        "500b-52.png",
        "500b-53.png",
        "500b-54.png",
        "2500b-23.png",
        "10000b-14.png"
      },
      {
        "500b-55.png",
        "500b-56.png",
        "500b-57.png",
        "2500b-24.png",
        "10000b-15.png"
      },
      {
        "500b-58.png",
        "500b-59.png",
        "500b-60.png",
        "2500b-25.png",
        "10000b-16.png"
      },
      {
        "500b-61.png",
        "500b-62.png",
        "500b-63.png",
        "2500b-26.png",
        "10000b-17.png"
      },
      {
        "500b-64.png",
        "500b-65.png",
        "500b-66.png",
        "2500b-27.png",
        "10000b-18.png"
      },
      {
        "500b-67.png",
        "500b-68.png",
        "500b-69.png",
        "2500b-28.png",
        "10000b-19.png"
      },
      {
        "500b-70.png",
        "500b-71.png",
        "500b-72.png",
        "2500b-29.png",
        "10000b-20.png"
      }
    }
  };


}
